package com.pridalor.nm.model;

/**
 * Custom invitation text; InviteMessage sends it as CustomTemplate {SMS, Title, Body}.
 */
public class CustomMsg {

    public String textMsg;
    public String emailSubject;
    public String emailContent;
}
