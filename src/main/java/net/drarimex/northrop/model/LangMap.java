/*
 * Holds a mutable triple of strings, isoone, name and gmsCode, set by the constructor and
 * changeable afterwards through setters.
 */
package net.drarimex.northrop.model;

public class LangMap {
    private String isoone;
    private String name;
    private String gmsCode;

    public LangMap(String isoone, String name, String gmsCode) {
        this.isoone = isoone;
        this.name = name;
        this.gmsCode = gmsCode;
    }

    public String getIsoone() {
        return isoone;
    }

    public void setIsoone(String isoone) {
        this.isoone = isoone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGmsCode() {
        return gmsCode;
    }

    public void setGmsCode(String gmsCode) {
        this.gmsCode = gmsCode;
    }

    /**
     * Joins name and gmsCode as name (gmsCode): name French with gmsCode fr gives French (fr), and
     * a null field prints as null.
     */
    public String toString(){
        return this.name + " (" + this.gmsCode + ")";
    }
}
