/*
 * Empty marker class; only its type carries meaning when it is posted.
 */
package com.welravex.blood.bus;

public class EditUser {}
