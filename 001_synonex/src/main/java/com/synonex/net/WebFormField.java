/*
 * Holds one form field that is either text, with a name and a string value, or a file upload, with
 * a name and a File. Text fields URL-encode themselves as name=value for WebForm's url-encoded
 * body. File fields supply their file name, length and a stream for multipart bodies. Setters
 * print trace lines to standard output while the static traceExecution flag is on.
 */
package com.synonex.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;

public class WebFormField {
    public static final int TEXT_FIELD = 0;
    public static final int FILE_FIELD = 1;
    /**
     * Static, so one switch covers every instance.
     */
    public static boolean traceExecution = true; // show debugging messages
    
    /**
     * Selects which of fieldValue or fileToUpload the getters use.
     */
    protected int fType = TEXT_FIELD; // only two types to choose from
    protected String fieldName = null;
    protected String fieldValue = null;
    protected File fileToUpload = null;
    
    public WebFormField() {
    }
    
    public WebFormField(int type) throws Exception {
        setFieldType(type);
        trace("Setting form field type to " + translateFieldType());
    }
    
    public WebFormField(int type, String name, String value) throws Exception {
        // A FILE type here leaves fileToUpload null, so the file name is "" and the length is 0.
        setFieldType(type);
        setFieldName(name);
        setFieldValue(value);
    }
    
    public void setFieldName(String name) {
        trace("Setting field name: " + name);
        fieldName = name;
    }
    
    public String getFieldName() {
        return fieldName;
    }
    
    public void setFieldValue(String value) {
        String shown = value;
        // Only the traced text is cut: a 150-character value prints its first 100 characters plus
        // "...", while the full value is stored.
        if (value != null && value.length() > 100) {
            shown = value.substring(0, 100) + "...";
        }
        trace("Setting field value to: " + shown);
        fieldValue = value;
    }
    
    public void setFieldValue(File f) throws Exception {
        try {
            trace("Setting field value to a file: " + f.getCanonicalPath());
        } catch (IOException ioe) {
        }
        // Also switches the type, so a text value set earlier stays in fieldValue, but
        // getFieldValue now returns the file's name.
        setFieldType(FILE_FIELD);
        fileToUpload = f;
    }
    
    public String getFieldValue() {
        if (fType == TEXT_FIELD) {
            return fieldValue;
        } else {
            return fileToUpload != null ? fileToUpload.getName() : "";
        }
    }
    
    public FileInputStream getFileInputStream() throws IOException {
        if (fileToUpload == null) {
            throw new FileNotFoundException("No file set for this field");
        }
        // Each call opens a new stream positioned at the start of the file.
        return new FileInputStream(fileToUpload);
    }
    
    public String getFileName() {
        return fileToUpload == null ? "" : fileToUpload.getName();
    }
    
    public long getFileLength() {
        // File.length gives 0 for a file that does not exist.
        return fileToUpload == null ? 0 : fileToUpload.length();
    }
    
    public boolean isFileUploadField() {
        return fType == FILE_FIELD;
    }
    
    public void setFieldType(int type) throws Exception {
        switch (type) {
        case TEXT_FIELD:
        case FILE_FIELD:
            fType = type;
            break;
        default:
            throw new Exception("Invalid form field type");
        }
    }
    
    public String getEncodedField() {

        if (fType == TEXT_FIELD) {
            // A null name or value is replaced by "" in the field itself, so the substitution
            // persists after this call.
            if (fieldName == null) {
                trace("Null field NAME");
                fieldName = "";
            }
            if (fieldValue == null) {
                trace("Null field VALUE");
                fieldValue = "";
            }
            return new StringBuffer( URLEncoder.encode(fieldName) ).
                      append("=").
                      append( URLEncoder.encode(fieldValue)).toString();
        } else {
            // File fields contribute nothing to a url-encoded body.
            return "";
        }
    }
    
    public int getEncodedFieldSize() {
        if (fType == TEXT_FIELD) {
            // Example: name "a b" and value "c" encode as "a+b=c", size 5.
            return getEncodedField().length();
        } else {
            return 0;
        }
    }
    
    private String translateFieldType() {
        switch (fType) {
        case TEXT_FIELD:
            return "TEXT";
        case FILE_FIELD:
            return "FILE";
        default:
            return "UNKNOWN";
        }
    }
    
    private void trace(String msg) {
        if (traceExecution) {
            System.out.println(msg);
        }
    }
}
