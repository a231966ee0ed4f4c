/*
 * Pairs a file name with its attachment kind, which is fax, voicemail or recording. The three
 * factory methods each fix the kind, and the Type enum maps kinds to integer codes 1 to 3 and
 * back.
 */
package com.belribex.cti.data;

public class CallDetailRecordAttachment {
    private Type type;
    private String filename;

    public CallDetailRecordAttachment(Type type, String filename) {
        this.type = type;
        this.filename = filename;
    }

    /**
     * The file name is stored as given, without any check or path handling.
     */
    public static CallDetailRecordAttachment createFaxAttachment(String filename) {
        return new CallDetailRecordAttachment(Type.FAX, filename);
    }

    public static CallDetailRecordAttachment createVoiceMailAttachment(String filename) {
        return new CallDetailRecordAttachment(Type.VOICEMAIL, filename);
    }

    public static CallDetailRecordAttachment createAudioRecordAttachment(String filename) {
        return new CallDetailRecordAttachment(Type.RECORD, filename);
    }

    public Type getType() {
        return type;
    }

    public String getFilename() {
        return filename;
    }

    public String toString() {
        return "CallDetailRecordAttachment{" +
                "type=" + type +
                ", filename='" + filename + '\'' +
                '}';
    }

    /**
     * The codes are 1 for fax, 2 for voicemail and 3 for recording; asInt and fromInt convert in
     * both directions.
     */
    public static enum Type {
        FAX(1),
        VOICEMAIL(2),
        RECORD(3);

        int value;

        Type(int value) {
            this.value = value;
        }

        public static int asInt(Type type) {
            return type.value;
        }
        
        /**
         * Any code outside 1 to 3 throws IllegalArgumentException, so the method never returns
         * null.
         */
        public static Type fromInt(int value) {
            Type type = null;

            switch (value) {
                case 1 :
                    type = FAX;
                    break;
                case 2 :
                    type = VOICEMAIL;
                    break;
                case 3:
                    type = RECORD;
                    break;
                default: throw new IllegalArgumentException("Unsupported \"" + value + "\" type.");
            }
            
            return type;
        }

        /**
         * Shows only the numeric code, not the constant name.
         */
        @Override
        public String toString() {
            return "Type{" +
                    "value=" + value +
                    '}';
        }
    }
}
