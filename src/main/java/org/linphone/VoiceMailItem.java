/*
 * Mutable holder for one voicemail record, filled through setters. Equality and hashing both
 * compare the toString text. Two items match when id, extension, callerid, voiceFile, date,
 * duration and folder all print the same; dateOrig is not printed and does not count. Changing a
 * field after an item enters a hash set changes its hash.
 */
package org.linphone;

import java.util.Date;

/**
 * One voicemail of the PBX. Equal when every field shown or played is equal, so a reloaded list
 * can be compared with the cached one.
 */
public class VoiceMailItem {
	private String id;
	private String extension;
	private String callerid;
	private String voiceFile;
	private Date dateOrig;
	private long date;
	private int duration;
	private String folder;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getCallerid() {
		return callerid;
	}

	public void setCallerid(String callerid) {
		this.callerid = callerid;
	}

	public String getVoiceFile() {
		return voiceFile;
	}

	public void setVoiceFile(String voiceFile) {
		this.voiceFile = voiceFile;
	}

	public void setDateOrig(Date dateOrig) {
		this.dateOrig = dateOrig;
	}

	/**
	 * Seconds since the epoch.
	 */
	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * Length in seconds.
	 */
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * "INBOX" while unheard, "Old" afterwards.
	 */
	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	@Override
	public boolean equals(Object o) {
		// Null and other types are never equal.
		if (!(o instanceof VoiceMailItem)) {
			return false;
		}
		// Compares printed forms, so items that differ only by folder, "INBOX" against "Old", are
		// unequal.
		return toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		// Any field added to this text also takes part in equals and hashCode.
		return "VoiceMailItem{id=" + id + ", extension=" + extension + ", callerid=" + callerid + ", voiceFile=" + voiceFile
				+ ", date=" + date + ", duration=" + duration + ", folder=" + folder + "}";
	}
}
