/*
 * Holds a group's numeric id, string gid and name through plain accessors, on top of whatever
 * ServerBean carries.
 */
package com.galsario.remote.bean;

public class GroupBean extends ServerBean {
    static final long serialVersionUID = 1L;
    private long _id;
    private String _gid;
    private String _name;

    public long getId() {
        return _id;
    }
    
    public String getGid() {
        return _gid;
    }
    
    public String getName() {
        return _name;
    }


    public void setId(long data) {
        _id = data;
    }
    
    public void setGid(String data) {
        _gid = data;
    }

    public void setName(String data) {
        _name = data;
    }    
}
