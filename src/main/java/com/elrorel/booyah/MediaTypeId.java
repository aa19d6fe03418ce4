/*
 * Maps conference media types to numeric codes and display names, and back. getIdAsString gives
 * the code as text, and getMediaType(String) parses that text to an int and matches it against the
 * codes.
 */
package com.elrorel.booyah;

/**
 * Media types of a conference.
 */
public enum MediaTypeId {
	AUDIO_ONLY(1, "AUDIO_ONLY"), VIDEO_ONLY(2, "VIDEO_ONLY"), VIDEO_AUDIO(3, "VIDEO_AUDIO"), UNKNOWN_MEDIA_TYPE(4, "UNKNOWN_MEDIA_TYPE"), INVALID_MEDIA_TYPE(
			5, "INVALID_MEDIA_TYPE");

	private int mType;
	private String mDescription;

	private MediaTypeId(int type, String description) {
		mType = type;
		mDescription = description;
	}

	public int getMediaType() {
		return mType;
	}

	public static MediaTypeId getMediaType(String id) {
		MediaTypeId type = null;
		// A null id gives UNKNOWN_MEDIA_TYPE. Text that is not an integer gives
		// INVALID_MEDIA_TYPE.
		if (id == null) {
			type = UNKNOWN_MEDIA_TYPE;
		} else {
			try {
				int num = Integer.parseInt(id);
				type = getMediaType(num);
			} catch (NumberFormatException e) {
				type = INVALID_MEDIA_TYPE;
			}
		}
		return type;
	}

	/**
	 * Returns the Media Type for the given numeric id
	 * 
	 * @param id
	 */
	public static MediaTypeId getMediaType(int id) {
		MediaTypeId returnType = null;
		if (id == AUDIO_ONLY.mType) {
			returnType = AUDIO_ONLY;
		} else if (id == VIDEO_ONLY.mType) {
			returnType = VIDEO_ONLY;
		} else if (id == VIDEO_AUDIO.mType) {
			returnType = VIDEO_AUDIO;
		} else {
			returnType = INVALID_MEDIA_TYPE;
		}
		return returnType;
	}

	public String getIdAsString() {
		return String.valueOf(mType);
	}

	@Override
	public String toString() {
		return mDescription;
	}

	/**
	 * Checks whether the Media Type is Video
	 */
	public boolean isVideo() {
		return this == VIDEO_AUDIO || this == VIDEO_ONLY;
	}
}
