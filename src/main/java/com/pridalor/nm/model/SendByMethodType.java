/*
 * Describes one send option: its label, local and server tags, image resources, the views showing
 * it, three flags and a sort position. init sets every field except the views' contents, and
 * compareTo lets lists of options be sorted by sequence.
 */
package com.pridalor.nm.model;

import android.widget.Button;
import android.widget.ImageView;

public class SendByMethodType implements Comparable<SendByMethodType>
{
    public String label;
    public int tag;
    public int serverTag;
    public int btnImg;
    public Button btn;
    public int checkImg;
    public ImageView checkIV;
    public ImageView btnIV;
    public Boolean askFor;
    public Boolean exists;
    public Boolean enabled;
    public int sequence;

    /**
     * Initialises all fields; flags are reset and views cleared
     */
    public void init(int tg, String lab, int btnimg, int checkimg,
                     int srvtg, int seq)
    {
        // The flags are boxed Boolean and stay null until init runs, so call init before reading
        // them as booleans.
        exists = false;
        askFor = false;
        enabled = false;
        btn = null;

        tag = tg;
        btnImg = btnimg;
        sequence = seq;
        serverTag = srvtg;
        label = lab;
        checkImg = checkimg;
        checkIV = null;
        btnIV = null;
    }


    /**
     * compareTo()
     * @param other
     * @return difference of the sequence values
     */
    @Override
    public int compareTo(SendByMethodType other)
    {
        // Ascending by sequence: 3 against 5 gives -2, so the option with sequence 3 sorts first.
        return (this.sequence - other.sequence);
    }
}
