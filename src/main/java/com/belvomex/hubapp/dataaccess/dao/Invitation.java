/*
 * Invitation record mapped by Jackson. It carries who sent it (id, name and email), the email
 * addresses and phone numbers invited, the group name, a status, an ignored flag and a resend
 * count. The constructor sets the type through setType rather than by writing the inherited field
 * directly.
 */
package com.belvomex.hubapp.dataaccess.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Invitation extends BaseType {

  private static final long serialVersionUID = 469927319155720597L;

  public static final String ITEM_TYPE = "Invitation";
  /**
   * These are the status values declared here; setStatus accepts any string, so nothing limits
   * status to them.
   */
  public static final String STATUS_INVITED = "INVITED";
  public static final String STATUS_ACCEPTED = "ACCEPTED";

  private String _inviterId;
  private String _inviterName;
  private String _inviterEmail;
  private List<String> _emailAddresses;
  private List<String> _phoneNumbers;
  private String _status;
  private String _groupName;
  /**
   * Primitive fields read as false and 0 when the JSON leaves them out, and they can never be
   * null.
   */
  private boolean _ignored;
  private int _resendCount;

  public Invitation() {
    setType(ITEM_TYPE);
  }

  public String getInviterId() {
    return _inviterId;
  }

  public void setInviterId(String id) {
    _inviterId = id;
  }

  public String getInviterName() {
    return _inviterName;
  }

  public void setInviterName(String name) {
    _inviterName = name;
  }

  public String getInviterEmail() {
    return _inviterEmail;
  }

  public void setInviterEmail(String email) {
    _inviterEmail = email;
  }

  public List<String> getEmailAddresses() {
    return _emailAddresses;
  }

  public void setEmailAddresses(List<String> emailAddresses) {
    _emailAddresses = emailAddresses;
  }

  public List<String> getPhoneNumbers() {
    return _phoneNumbers;
  }

  public void setPhoneNumbers(List<String> phoneNumbers) {
    _phoneNumbers = phoneNumbers;
  }

  public String getStatus() {
    return _status;
  }

  public void setStatus(String status) {
    _status = status;
  }

  public String getGroupName() {
    return _groupName;
  }

  public void setGroupName(String name) {
    _groupName = name;
  }

  /**
   * The getter is named getIgnored rather than isIgnored, and Jackson still names the property
   * ignored.
   */
  public boolean getIgnored() {
    return _ignored;
  }

  public void setIgnored(boolean ignored) {
    _ignored = ignored;
  }

  public int getResendCount() {
    return _resendCount;
  }

  /**
   * The resend count is a plain setter, so any increment must be done by the caller.
   */
  public void setResendCount(int resendCount) {
    _resendCount = resendCount;
  }
}
