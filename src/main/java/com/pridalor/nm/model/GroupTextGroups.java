/*
 * Holds a list of text groups together with two footer text lines.
 */
package com.pridalor.nm.model;

import java.util.List;

public class GroupTextGroups {
    public String footerLine1;
    public String footerLine2;
    public List<GroupTextGroupInfo> groupInfos;
}
