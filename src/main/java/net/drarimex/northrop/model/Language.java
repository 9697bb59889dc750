/*
 * Holds an immutable record of five strings, GMS_Code, Name_International, Name_Native, Flag and
 * isoone, all final and exposed only through getters.
 */
package net.drarimex.northrop.model;

public class Language {

    private final String GMS_Code;
    private final String Name_International;
    private final String Name_Native;
    private final String Flag;
    private final String isoone;

    /**
     * Short form for when only the two codes are known; the three other fields become empty
     * strings rather than null, so their getters return a value that callers can test with isEmpty
     * without a null check.
     */
    public Language (String GMS_Code, String isoone) {
        this.GMS_Code = GMS_Code;
        this.Name_International = "";
        this.Name_Native = "";
        this.Flag = "";
        this.isoone = isoone;
    }
    public Language(String GMS_Code, String Name_International, String Name_Native, String Flag, String isoone) {
        this.GMS_Code = GMS_Code;
        this.Name_International = Name_International;
        this.Name_Native = Name_Native;
        this.Flag = Flag;
        this.isoone = isoone;
    }

    public String getGMS_Code() {
        return GMS_Code;
    }

    public String getName_International() {
        return Name_International;
    }

    public String getName_Native() {
        return Name_Native;
    }

    public String getFlag() {
        return Flag;
    }

    public String getIsoone() {
        return isoone;
    }
}
