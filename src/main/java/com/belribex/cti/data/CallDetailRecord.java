/*
 * Holds one call record: destination number and name, start, answer and end times, direction,
 * outcome and attachments. The second constructor turns epoch milliseconds into Date objects and
 * integer codes into the two enums through their fromInt methods, which throw
 * IllegalArgumentException for unknown codes. Call duration is not stored; it is computed from the
 * answer and end times each time it is read, including inside toString. Each enum keeps its
 * integer code, with asInt and fromInt converting in both directions.
 */
package com.belribex.cti.data;

import java.util.Date;
import java.util.List;

public class CallDetailRecord {
    private long id;
    private String destinationNumber;
    private String destinationName;
    private Date startDate;
    private Date answerDate;
    private Date endDate;
    private Type type;
    private Disposition disposition;
    private List<CallDetailRecordAttachment> attachments;

    /**
     * Stores every argument as given, including null dates; getDurationInSeconds returns 0 if any
     * date is null.
     */
    public CallDetailRecord(long id, String destinationNumber, String destinationName, Date startDate, Date answerDate, Date endDate, Type type, Disposition disposition, List<CallDetailRecordAttachment> attachments) {
        this.id = id;
        this.destinationNumber = destinationNumber;
        this.destinationName = destinationName;
        this.startDate = startDate;
        this.answerDate = answerDate;
        this.endDate = endDate;
        this.type = type;
        this.disposition = disposition;
        this.attachments = attachments;
    }

    /**
     * The dates created here are never null, so a missing time given as 0 becomes the epoch. For
     * example, answer 0 and end 60000 give a duration of 60 seconds, not 0.
     */
    public CallDetailRecord(long id, String destinationNumber, String destinationName, long startDateInMilliseconds, long answerDateInMilliseconds, long endDateInMilliseconds, int type, int disposition, List<CallDetailRecordAttachment> attachments) {
        // Type and disposition codes other than 1 or 2 throw IllegalArgumentException, so the
        // record is not built.
        this(id, destinationNumber, destinationName, new Date(startDateInMilliseconds), new Date(answerDateInMilliseconds), new Date(endDateInMilliseconds), Type.fromInt(type), Disposition.fromInt(disposition), attachments);
    }

    public long getId() {
        return id;
    }

    public String getDestinationNumber() {
        return destinationNumber;
    }

    public void setDestinationNumber(String destinationNumber) {
        this.destinationNumber = destinationNumber;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getAnswerDate() {
        return answerDate;
    }

    public void setAnswerDate(Date answerDate) {
        this.answerDate = answerDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Measures from the answer time, not the start; the start date is only checked for null.
     * Milliseconds are divided by 1000 and the remainder dropped. For example, answer 10000 and
     * end 75500 give 65500 ms, so 65 seconds. Zero or negative differences give 0.
     */
    public long getDurationInSeconds() {
        if (startDate == null || answerDate == null || endDate == null) {
            return 0;
        }

        long duration = (endDate.getTime() - answerDate.getTime());

        return duration > 0 ? duration / 1000 : 0;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Disposition getDisposition() {
        return disposition;
    }

    public void setDisposition(Disposition disposition) {
        this.disposition = disposition;
    }

    public List<CallDetailRecordAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<CallDetailRecordAttachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * The id is not included, but the computed duration is.
     */
    public String toString() {
        return "CallDetailRecord{" +
                "destinationNumber='" + destinationNumber + '\'' +
                ", destinationName='" + destinationName + '\'' +
                ", startDate=" + startDate +
                ", answerDate=" + answerDate +
                ", endDate=" + endDate +
                ", duration=" + getDurationInSeconds() +
                ", type=" + type +
                ", disposition=" + disposition +
                ", attachments=" + attachments +
                '}';
    }

    /**
     * Call outcome; its integer codes are 1 for answered and 2 for not answered.
     */
    public static enum Disposition {
        ANSWERED(1),
        NOT_ANSWERED(2);

        int value;

        Disposition(int value) {
            this.value = value;
        }

        /**
         * Static lookup of the stored code; a null argument throws NullPointerException.
         */
        public static int asInt(Disposition disposition) {
            return disposition.value;
        }

        /**
         * Each supported code returns its constant, and any other code, such as 0 or 3, throws, so
         * the null initial value is never returned.
         */
        public static Disposition fromInt(int disposition) {
            Disposition dispositionEnum = null;

            switch (disposition) {
                case 1 :
                    dispositionEnum = ANSWERED;
                    break;
                case 2 :
                    dispositionEnum = NOT_ANSWERED;
                    break;
                default: throw new IllegalArgumentException("Unsupported \"" + disposition + "\" disposition.");
            }

            return dispositionEnum;
        }

        /**
         * Prints the numeric code rather than the constant name, so name() is needed to get the
         * name.
         */
        @Override
        public String toString() {
            return "Disposition{" +
                    "value=" + value +
                    '}';
        }
    }

    /**
     * Call direction; its integer codes are 1 for incoming and 2 for outgoing.
     */
    public static enum Type {
        INCOMING(1),
        OUTGOING(2);

        int value;

        Type(int value) {
            this.value = value;
        }

        public static int asInt(Type type) {
            return type.value;
        }

        /**
         * Same mapping rule as Disposition.fromInt: codes 1 and 2 map to constants, and any other
         * code throws IllegalArgumentException.
         */
        public static Type fromInt(int type) {
            Type typeEnum = null;

            switch (type) {
                case 1 :
                    typeEnum = INCOMING;
                    break;
                case 2 :
                    typeEnum = OUTGOING;
                    break;
                default: throw new IllegalArgumentException("Unsupported \"" + type + "\" type.");
            }

            return typeEnum;
        }

        @Override
        public String toString() {
            return "Type{" +
                    "value=" + value +
                    '}';
        }
    }
}
