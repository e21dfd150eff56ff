/*
 * Holds a parsed login response: title, result, and nested data with an auth level, user id and
 * username. didReceiveACK is true only when result equals "ACK" exactly, case included; null or
 * any other value gives false.
 */
package com.lanbeza.urmetwebserver.data;

class LoginCGIDTO {
    private final static String ACK = "ACK";

    private String title;
    private String result;
    private DataDTO data;

    String getTitle() {
        return title;
    }

    public DataDTO getData() {
        return data;
    }

    public boolean  didReceiveACK(){
        return ((result!=null) && (result.equals(ACK)) ) ? true : false;
    }

    class DataDTO {
        private int authlevel;
        private int userid;
        private String username;

        public int getAuthlevel() {
            return authlevel;
        }
    }
}
