/*
 * Builds an HTML form body from a list of WebFormField objects and produces it as either
 * application/x-www-form-urlencoded or multipart/form-data text. addField collects fields in order
 * and switches the encoding to multipart when a file field arrives, unless setEncodingType has
 * turned that off. The multipart boundary is made once, lazily, and cached in boundaryString. As a
 * result, getContentTypeHeader, getEncodedForm, getEncodedFormLength and writeEncodedForm all use
 * the same boundary, in whatever order they are called. mainLoop is a console driver that builds a
 * form from typed commands and prints or saves the encoded result.
 */
package com.synonex.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class WebForm {
    /**
     * Fields in insertion order; every encoder walks the list from index 0, so this order is the
     * order of the parts in the body.
     */
    protected Vector priv_fields = new Vector();
    /**
     * Null until first needed; after that it never changes for this instance, which keeps the
     * header and the body in agreement.
     */
    protected String boundaryString = null;
    /**
     * Only a case-insensitive match of "multipart/form-data" selects multipart; any other value,
     * including one passed to the constructor, is encoded as url-encoded.
     */
    String formEncType = "application/x-www-form-urlencoded";
    /**
     * Cleared only by setEncodingType; while true, adding a file field forces multipart.
     */
    boolean autoSetFormEncoding = true;
    
    public WebForm() {
    }
    
    public WebForm(String type) {
        // Uses the private setter so auto-switching stays on: new WebForm("text/plain") still
        // becomes multipart once a file field is added.
        privSetEncodingType(type);
    }
    
    public void addField(WebFormField field) {
        priv_fields.addElement(field);
        // addField only ever switches towards multipart; after construction, only setEncodingType
        // changes the type.
        if (field.isFileUploadField() && autoSetFormEncoding) {
            formEncType = "multipart/form-data";
        }
    }
    
    public int countFields() {
        return priv_fields.size();
    }
    
    public void clearFields() {
        // Only the list is replaced; formEncType and boundaryString keep their values, so a form
        // that went multipart stays multipart.
        priv_fields = new Vector();
    }
    
    public String getContentTypeHeader() {
        // Making the boundary here as well means a header requested before the body names the same
        // boundary the body later uses.
        if (boundaryString == null) {
            boundaryString = makeBoundaryString();
        }
        if (formEncType.equalsIgnoreCase("multipart/form-data")) {
            return new StringBuffer("multipart/form-data; boundary="). 
                   append(boundaryString).toString();
        } else {
            // Any non-multipart type yields this fixed header, whatever string formEncType holds.
            return "application/x-www-form-urlencoded";
        }
    }
    
    private String makeBoundaryString() {
        // If currentTimeMillis returns 12345, the boundary is "------=EMCA=---------12345"; two
        // forms that make their boundary in the same millisecond get the same string.
        return new StringBuffer("------=EMCA=---------").
                   append(System.currentTimeMillis()).toString();
    }
    
    /**
     * Builds the whole body as one String in memory, file contents included; writeEncodedForm
     * emits the same layout by streaming instead.
     */
    public String getEncodedForm() throws IOException {
        WebFormField field;
        String encoded = null;
        // An empty form is "" in both encodings, in step with the 0 from getEncodedFormLength and
        // the no-op writeEncodedForm.
        if (countFields() == 0) {
            return "";
        }
        if (formEncType.equalsIgnoreCase("multipart/form-data")) {
            if (boundaryString == null) {
                boundaryString = makeBoundaryString();
            }
            // Starts from "" rather than null so the += concatenation below doesn't begin with the
            // text "null".
            encoded = "";
            
            for (int i = 0; i < priv_fields.size(); i++) {
                field = (WebFormField) priv_fields.elementAt(i);
                if (field.isFileUploadField()) {
                    // Each part begins with CRLF, "--" and the boundary, so the body itself starts
                    // with CRLF; a file part also names the file and uses a fixed octet-stream
                    // type.
                    encoded += new StringBuffer("\r\n--").append(boundaryString)
                          .append("\r\nContent-Disposition: form-data; ")
                          .append("name=\"").append(field.getFieldName())
                          .append("\"; filename=\"").append(field.getFileName())
                              .append("\"")
                          .append("\r\nContent-Type: application/octet-stream")
                          .append("\r\n\r\n").toString();
                    // Buffer sized to the file's length cast to int; readNBytes reads until b is
                    // full or the stream ends.
                    byte b[] = new byte[(int) field.getFileLength()];
                    field.getFileInputStream().readNBytes(b, 0, b.length);
                    String userFile = new String(b, "ISO-8859-1"); // one char a byte
                    b = null;
                    
                    encoded += userFile;
                } else { // regular encoding for text fields
                    // Text part: the name, a blank line, then the raw value with no escaping.
                    encoded += new StringBuffer("\r\n--").append(boundaryString)
                          .append("\r\nContent-Disposition: form-data; ")
                          .append("name=\"").append(field.getFieldName())
                              .append("\"").append("\r\n\r\n")
                          .append( field.getFieldValue()).toString();
                }
            }
            
            // Closing delimiter is the boundary followed by "--" and CRLF, e.g. "\r\n--B--\r\n"
            // for boundary B.
            encoded += new StringBuffer("\r\n--").append(boundaryString)
                         .append("--\r\n").toString();
        } else { // standard application/x-www-form-urlencoded
            for (int i = 0; i < priv_fields.size(); i++) {
                field = (WebFormField) priv_fields.elementAt(i);
                // encoded stays null until the first field, so there is no leading "&": fields a=1
                // and b="x y" give "a=1&b=x+y".
                if (encoded == null) {
                    encoded = field.getEncodedField();
                } else {
                    encoded = new StringBuffer(encoded).append("&").append(field.
                                                    getEncodedField()).toString();
                }
            }
        }
        return encoded;
    }
    
    /**
     * Computes the size of the body for the Content-Length line the console driver prints. The
     * part headers here mirror those in getEncodedForm and writeEncodedForm, so changing a header
     * in one place needs the same change here.
     */
    public int getEncodedFormLength() throws IOException {
        WebFormField field;
        int len = 0;
        if (countFields() == 0) {
            return 0;
        }
        if (formEncType.equalsIgnoreCase("multipart/form-data")) {
            if (boundaryString == null) {
                boundaryString = makeBoundaryString();
            }
            for (int i = 0; i < priv_fields.size(); i++) {
                field = (WebFormField) priv_fields.elementAt(i);
                // File part: the header bytes plus the length File.length reports, without reading
                // the file.
                if (field.isFileUploadField()) {
                    len += new StringBuffer("\r\n--").append(boundaryString)
                          .append("\r\nContent-Disposition: form-data; ")
                          .append("name=\"").append(field.getFieldName())
                          .append("\"; filename=\"").append(field.getFileName())
                              .append("\"")
                          .append("\r\nContent-Type: application/octet-stream")
                          .append("\r\n\r\n").toString().getBytes().length + 
                            (int) field.getFileLength();
                } else { // regular encoding for text fields
                    len += new StringBuffer("\r\n--").append(boundaryString)
                          .append("\r\nContent-Disposition: form-data; ")
                          .append("name=\"").append(field.getFieldName())
                          .append("\"").append("\r\n\r\n")
                          .append(field.getFieldValue()).toString().getBytes().length;
                }
            }
            
            len += new StringBuffer("\r\n--").append(boundaryString)
                         .append("--\r\n").toString().length();
            return len;
        } else { // standard application/x-www-form-urlencoded
            for (int i = 0; i < priv_fields.size(); i++) {
                field = (WebFormField) priv_fields.elementAt(i);
                // The first field adds only its pair, and later fields add one more character for
                // "&": "a=1" and "b=x+y" give 3 + 6 = 9.
                if (i == 0)
                    len += field.getEncodedField().length();
                else
                    len += new StringBuffer("&").append(field.
                                            getEncodedField()).toString().length();
            }
        }
        return len;
    }
    
    // writes directly to the specified output stream, file contents are
    // streamed in chunks rather than read into a string.
    public void writeEncodedForm(OutputStream os) throws IOException {
        WebFormField field;
        if (countFields() == 0) {
            return;
        }
        
        // Same part layout as getEncodedForm, but each piece of text is written with getBytes in
        // the platform's default charset.
        if (formEncType.equalsIgnoreCase("multipart/form-data")) {
            if (boundaryString == null) {
                boundaryString = makeBoundaryString();
            }
            
            for (int i = 0; i < priv_fields.size(); i++) {
                field = (WebFormField) priv_fields.elementAt(i);
                if (field.isFileUploadField()) {
                    os.write(new StringBuffer("\r\n--").append(boundaryString)
                          .append("\r\nContent-Disposition: form-data; ")
                          .append("name=\"").append(field.getFieldName())
                          .append("\"; filename=\"").append(field.getFileName())
                              .append("\"")
                          .append("\r\nContent-Type: application/octet-stream")
                          .append("\r\n\r\n").toString().getBytes());
                    // Copies in 8 KiB chunks until the count of bytes written reaches the length
                    // File.length reported; for example, a 20000-byte file read in full buffers
                    // takes 8192 + 8192 + 3616.
                    long count = field.getFileLength();
                    long sent = 0;
                    byte b[] = new byte[8 * 1024];
                    FileInputStream fis = field.getFileInputStream();
                    while (sent < count) {
                        int read = fis.read(b);
                        sent += read;
                        os.write(b, 0, read);
                    }
                } else { // regular encoding for text fields
                    os.write(new StringBuffer("\r\n--").append(boundaryString)
                          .append("\r\nContent-Disposition: form-data; ")
                          .append("name=\"").append(field.getFieldName())
                          .append("\"").append("\r\n\r\n")
                          .append(field.getFieldValue()).toString().getBytes());
                }
            }
            
            os.write(new StringBuffer("\r\n--").append(boundaryString)
                         .append("--\r\n").toString().getBytes());
        } else { // standard application/x-www-form-urlencoded
            for (int i = 0; i < priv_fields.size(); i++) {
                field = (WebFormField) priv_fields.elementAt(i);
                // Same "&"-joining as getEncodedForm: the separator goes before every field after
                // the first.
                if (i == 0) {
                    os.write(field.getEncodedField().getBytes());
                } else {
                    os.write(new StringBuffer("&").append(field.
                                                    getEncodedField()).toString().getBytes());
                }
            }
        }
    }
    
    /**
     * Checks the fields themselves, not formEncType, so it reports file fields even after
     * setEncodingType has chosen another type.
     */
    public boolean isFileUpload() {
        WebFormField field;
        for (int i = 0; i < priv_fields.size(); i++) {
            field = (WebFormField) priv_fields.elementAt(i);
            if (field.isFileUploadField()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Explicitely set the encoding type of the form. The WebForm class sets
     * reasonable defaults, so there is usually no need to call this method
     * with anything other than the standard encoding values. <br>
     * NOTE: this method also disables the auto-encoding of the form based on
     * whether or not it contains a file upload field.
     *  @param encType the encoding type
     */
    public void setEncodingType(String encType) {
        // Since addField no longer changes the type after this, the explicit type wins whether it
        // is set before or after file fields are added.
        autoSetFormEncoding = false;
        formEncType = encType;
    }
    
    // private method to allow internal setting of encoding type without
    // turning off auto-encoding
    private void privSetEncodingType(String encType) {
        formEncType = encType;
    }
    
    // returns the whitespace-separated token at 1-based position argToGet
    public static String getArg(String line, int argToGet) {
        // Splits on whitespace and skips argToGet - 1 tokens; a line with too few tokens throws
        // NoSuchElementException, e.g. getArg("af doc", 3), and values below 2 return the first
        // token.
        StringTokenizer toker = new StringTokenizer(line);
        for (int i = 1; i < argToGet; i++) {
            toker.nextToken();
        }
        return toker.nextToken();
    }
    
    public static void main(String args[]) {
        mainLoop(args);
    }
    
    public static void mainLoop(String args[]) {
        // Each command runs inside the try, so a failure prints its stack trace and the prompt
        // returns; only end of input or "q" ends the loop.
        boolean quit = false;
        String help = "[q, new, add[file], dump, dumptofile <filename>, ?]";
        WebForm testForm = new WebForm();
        
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        while (!quit) {
            try {
                System.out.println(help);
                System.out.print("==>");
                
                String line = br.readLine();
                
                // readLine returns null once System.in reaches end of input.
                if (line == null || line.equals("q")) {
                    quit = true;
                } else if (line.startsWith("new") || line.startsWith("n")) {
                    // Commands are matched by prefix in order, so "new" or any line starting with
                    // "n" resets the form.
                    testForm = new WebForm();
                } else if (line.startsWith("addfile") || line.startsWith("af")) {
                    // Syntax "af <name> <path>"; this branch is tested before add/a because
                    // "af..." also starts with "a".
                    File file = new File(getArg(line, 3));
                    WebFormField ff = new WebFormField();
                    ff.setFieldName(getArg(line, 2));
                    // setFieldValue(File) makes this a file field before addField runs, which is
                    // what lets addField switch the form to multipart.
                    ff.setFieldValue(file);
                    testForm.addField(ff);
                    System.out.println("Adding file to form: " +
                                       ff.getFieldName() + " = " +
                                       file.getName()
                                      );
                } else if (line.startsWith("add") || line.startsWith("a")) {
                    WebFormField ff = new WebFormField();
                    ff.setFieldName(getArg(line, 2));
                    // The value is everything after the name: for "add color red green", indexOf("
                    // ") is 3, "color" is found at 4, and 4 + 5 + 1 = 10 gives "red green".
                    ff.setFieldValue(line.
                                     substring(line.indexOf(ff.getFieldName(), line.indexOf(" ")) +
                                               ff.getFieldName().
                                               length() + 1));
                    testForm.addField(ff);
                    System.out.println("Adding file to form: " +
                                       ff.getFieldName() + " = " +
                                       ff.getFieldValue()
                                      );
                } else if (line.startsWith("dumptofile")) {
                    // dumptofile is tested before dump/d, which would otherwise catch it.
                    String filename = getArg(line, 2);
                    FileOutputStream fos = new FileOutputStream(filename);
                    try {
                        // The file gets a Content-Length line and then the body directly, with no
                        // Content-Type line.
                        fos.write(new StringBuffer("Content-Length: ").
                                  append(testForm.
                                         getEncodedFormLength()).
                                  append("\r\n").toString().getBytes()
                                 );
                        testForm.writeEncodedForm(fos);
                    } finally {
                        fos.close();
                    }
                } else if (line.startsWith("dump") || line.startsWith("d")) {
                    System.out.println("Content-Length: " +
                                       testForm.getEncodedFormLength()
                                      );
                    System.out.println("Content-Type: " +
                                       testForm.getContentTypeHeader()
                                      );
                    // The body goes straight to System.out after the two header lines printed
                    // above.
                    testForm.writeEncodedForm(System.out);
                } else {
                    System.out.println("You said: " + line);
                }
                System.out.println("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.out.println("Bye.");
    }
}
