/*
 * Plain record of a contact's id, display name and email address, read and written directly.
 */
package com.belvomex.hubapp.adapter;

public class Contact {
	public long id;
	public String name;
	public String emailAddress;
}
