/*
 * Represents a directory colleague: id, extension, name, group, mobile number, email, subscription
 * state, JID, and a function-key flag. Instances travel between components as a Parcel holding an
 * eight-string array. getJID resolves a missing JID from the current account details or from the
 * extension. equals compares extensions after numeric normalisation together with JIDs, and also
 * compares groups when both colleagues are function-key entries. If that comparison fails with an
 * exception, equals falls back to a plain extension comparison. hashCode hashes only the
 * normalised extension, so equal colleagues always share a hash.
 */
package com.belribex.cti.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belribex.cti.util.PhoneUtils;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;

public class Colleague implements Parcelable {
    /**
     * Subscription values; isSubscribed is true only for SUBSCRIBED, so any other number counts as
     * not subscribed.
     */
    public static final int UNSUBSCRIBED = 0;
    public static final int SUBSCRIBED = 1;

    public static final String F_KEY_COLLEAGUE = "EXT";
    public static final String F_KEY_SPEED_DIAL = "SD";
    public static final String F_KEY_QCALL = "QCALL";
    public static final String F_KEY_QPICKUP = "QPICKUP";
    public static final String F_KEY_GPICKUP = "GPICKUP";
    public static final String F_KEY_TRUNK = "TRUNK";
    public static final String F_KEY_DTMF = "DTMF";
    public static final String F_KEY_PARKLOCATION = "PORBIT";
    public static final String F_KEY_STIME = "STIME";
    public static final String F_KEY_SWITCH = "SWITCH";
    public static final String F_KEY_3SWITCH = "3SWITCH";

    private long id;
    private String extension;
    private String name;
    /**
     * Only the extension-only constructor keeps this default; the other constructors overwrite it,
     * possibly with null.
     */
    private String group = "empty";
    private String mobileNumber;
    private String email;
    private String jid;
    private int subscription;
    /**
     * Not written to the parcel, so a colleague read from a parcel always has this flag false.
     */
    private boolean isFK = false;

    public Colleague(long id, String extension, String name, String group, String mobileNumber, String email, int subscription, String jid) {
        this.id = id;
        this.extension = extension;
        this.name = name;
        this.group = group;
        this.mobileNumber = mobileNumber;
        this.email = email;
        this.subscription = subscription;
        // A JID starting with "web" is replaced by its username part under a fixed domain before
        // it is stored.
        if (jid!=null && jid.startsWith("web")) {
			String username = LinphoneUtils.getUsernameFromAddress(jid);
			jid = username + "@xmpp.example";
		}
        this.jid = jid;
    }

    /**
     * Reads the eight strings in the order writeToParcel writes them. The id and subscription are
     * parsed back from decimal text, so a missing or non-numeric entry throws here.
     */
    public Colleague(Parcel in){
        String[] data = new String [8];
        in.readStringArray(data);
        this.id = Long.valueOf(data[0]);
        this.extension = data[1];
        this.name = data[2];
        this.group = data[3];
        this.mobileNumber = data[4];
        this.email = data[5];
        this.subscription = Integer.valueOf(data[6]);
        this.jid = data[7];
    }

    /**
     * Builds a placeholder from an extension alone, with id 0, empty strings, unsubscribed state
     * and the default group. Because the JID is empty rather than null, getJID returns the empty
     * string.
     */
    public Colleague(String extension) {
        this.id = 0;
        this.extension = extension;
        this.name = "";
        this.mobileNumber = "";
        this.email = "";
        this.subscription = UNSUBSCRIBED;
        this.jid = "";
    }

    public long getId() {
        return id;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Throws NumberFormatException for a non-numeric extension.
     */
    public int getExtensionInt() {
        return Integer.parseInt(extension);
    }

    public void setExtension(String val) {
        this.extension = val;
    }

    public void setJID(String jid) {
        this.jid = jid;
    }
    
    /**
     * Returns the stored JID with no fallback, so it can be null.
     */
    public String getJIDOrig() {
    	return jid;
    }
    
    /**
     * When the account has a JID, a null stored JID is derived from the extension through the
     * account details. If there is no account JID, or the lookup throws, a null stored JID falls
     * back to the extension at a fixed domain. A non-null stored JID, even an empty one, is always
     * returned as it is.
     */
    public String getJID() {
    	try {
	    	if (LinphoneManager.getInstance().mDetails.getJid()!=null) {
				return jid!=null?jid:LinphoneManager.getInstance().mDetails.getJidFromExtension(extension);
	    	}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return jid!=null?jid:(extension + "@pbx.example");
    }

    public String getName() {
        return name;
    }
    
    public void setName(String newName) {
    	name = newName;
    }

    /**
     * For example, a name of "Sales" and extension "204" give "Sales (204)".
     */
    public String getNameWithExtension() {
        return name + " (" + extension + ")";
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * Null and the empty string both count as no mobile number; hasEmail uses the same rule.
     */
    public boolean hasMobileNumber() {
        return this.mobileNumber != null && !this.mobileNumber.equals("");
    }

    public String getMobileNumber() {
        return this.mobileNumber;
    }

    /**
     * The raw mobile number is passed to the formatter even when it is null or empty.
     */
    public String getFormattedMobileNumber() {
        return PhoneUtils.formatNumber(getMobileNumber());
    }

    public boolean hasEmail() {
        return this.email != null && !this.email.equals("");
    }

    public String getEmail() {
        return this.email;
    }

    public int getSubscription() {
        return this.subscription;
    }

    public boolean isSubscribed() {
        return this.subscription == SUBSCRIBED;
    }

    public void setFKMod(boolean val) {
        isFK = val;
    }

    public boolean isFK() {
        return isFK;
    }

    @Override
    public boolean equals(Object target) {
        boolean equal = false;
        if (target!=null) {
            if (target == this) {
                equal = true;
            } else if (target instanceof Colleague) {
                Colleague targetColleague = (Colleague)target;
                boolean isJidEquals = false;

                try {
                    // normalize numeric extensions (e.g. leading zeros) before comparing
                    String targetExt = targetColleague.getExtension();
                    // Numeric extensions are compared by value, so "0042" and "42" match; a
                    // non-numeric extension is kept as it is.
                    try {
                    	targetExt = String.valueOf(Long.parseLong(targetExt));
                    } catch (Exception e) {
                    }
                    
                    String ext = extension;
                    try {
                    	ext = String.valueOf(Long.parseLong(ext));
                    } catch (Exception e) {
                    }

                    String targetJid = targetColleague.getJIDOrig();
                    String ownJid = this.jid;
                    String accountJid = LinphoneManager.getInstance().mDetails.getJid();

                    // With no account JID, the resolved JIDs are compared, which includes the
                    // extension-based fallback. Otherwise the raw stored JIDs are compared, and
                    // two null JIDs count as equal.
                    if (accountJid==null) {
                    	isJidEquals = targetColleague.getJID().equals(getJID());
	                } else {
	                	if (targetJid == null && ownJid == null) {
	                		isJidEquals = true;
	                	} else if (targetJid != null) {
	                		isJidEquals = targetJid.equals(ownJid);
	                	} else if (ownJid != null) {
	                		isJidEquals = ownJid.equals(targetJid);
	                	}
	                }

	                // The group must also match only when both colleagues are function-key
	                // entries; otherwise the extension and the JID decide.
	                if (isFK && targetColleague.isFK) {
                		if (targetExt.equals(ext) && isJidEquals && targetColleague.getGroup().equals(group)) {
                        	equal = true;
	                	}
	                } else {
	                	if (targetExt.equals(ext) && isJidEquals) {
	                		equal = true;
	                	}
	                }
                } catch (Exception e) {
                	// Any exception in the main comparison, such as a failed account lookup or a
                	// null extension, leads to a raw extension comparison without normalisation or
                	// JIDs. The function-key flags must match, and the group is also compared when
                	// either colleague is a function-key entry.
                	e.printStackTrace();
                	
                	if (!isFK && !targetColleague.isFK) {
                        if (targetColleague.getExtension().equals(extension) && (targetColleague.isFK == isFK)) {
                            equal = true;
                        }
                        
                    } else {
                        if (targetColleague.getExtension().equals(extension) && (targetColleague.getGroup().equals(group)) && (targetColleague.isFK == isFK)) {
                            equal = true;
                        }
                    }
                }
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Only the extension is hashed, numeric ones normalized as equals does; jid, group and FK
        // state are ignored.
        String ext = extension;
        try {
        	ext = String.valueOf(Long.parseLong(ext));
        } catch (Exception e) {
        }
        // A null extension hashes to 0, and "007" and "7" both hash as "7".
        int result = ext != null ? ext.hashCode() : 0;
        result = 31 * result;
        return result;
    }

    public String toString() {
        return  "Colleague{" +
                "id=" + id +
                ", extension='" + extension + '\'' +
                ", name='" + name + '\'' +
                ", group='" + group + '\'' +
                ", mobileNumber='" + mobileNumber + '\'' +
                ", email='" + email + '\'' +
                ", subscription=" + subscription +
                "', jid='" + jid +
                ", isFK='" + isFK  +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The slot order must match the Parcel constructor; the function-key flag is not included.
        String[] data = new String[8];
        data[0] = Long.toString(id);
        data[1] = extension;
        data[2] = name;
        data[3] = group;
        data[4] = mobileNumber;
        data[5] = email;
        data[6] = Integer.toString(subscription);
        data[7] = jid;

        dest.writeStringArray(data);
    }

    /**
     * Required by Parcelable; it rebuilds each colleague through the Parcel constructor.
     */
    public static final Parcelable.Creator<Colleague> CREATOR= new Parcelable.Creator<Colleague>() {
        @Override
        public Colleague createFromParcel(Parcel source) {
            return new Colleague(source);
        }

        @Override
        public Colleague[] newArray(int size) {
            return new Colleague[size];
        }
    };
}
