/*
 * Holds a named array of strings and copies it to and from a byte stream. toStream writes the
 * name, then the element count, then each element. fromStream reads them back in that same order
 * and replaces both fields, so the two methods must stay in step.
 */
package com.norsavia.rtengine.livedata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StringArrayValue {

    public StringArrayValue() {
    }
    
    public StringArrayValue(String name, String[] value) {
        this.name = name;
        // Copies the caller's array, so later changes to it don't reach this object; a null array
        // throws NullPointerException on value.length.
        this.values = new String[value.length];
        System.arraycopy(value, 0, values, 0, values.length);
    }

    public String name = "";
    public String[] values = new String[0];

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    public void toStream(OutputStream out, Charset charset) throws IOException {
        StreamUtils.writeString(out, name, charset);
        StreamUtils.writeInt(out, values.length); 
        for (int i = 0; i < values.length; i++) {
            StreamUtils.writeString(out, values[i], charset);
        }
    }
    
    public void fromStream(InputStream in, Charset charset) throws IOException {
        this.name = StreamUtils.readString(in, charset);
        int arrSize = StreamUtils.readInt(in);
        this.values = new String[arrSize];
        for (int i = 0; i < values.length; i++) {
            values[i] = StreamUtils.readString(in, charset);
        }
    }

}
