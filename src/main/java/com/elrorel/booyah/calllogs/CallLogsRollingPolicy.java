/*
 * A logback rolling policy whose active file is the file property of the parent
 * RollingFileAppender. On rollover it reads the failed-attempt flag and the stored CallLogMeta
 * from CallLogsDataHolder. The new name, conferenceId_mediaServer_tag_millis.calllog.log in the
 * active file's directory, is the form CallLogMeta.fromFileName parses. start must run before
 * rollover, because it creates the RenameUtil used for status messages and copying.
 */
package com.elrorel.booyah.calllogs;

import android.content.Context;

import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.RollingPolicyBase;
import ch.qos.logback.core.rolling.RolloverFailure;
import ch.qos.logback.core.rolling.helper.FileStoreUtil;
import ch.qos.logback.core.rolling.helper.RenameUtil;
import ch.qos.logback.core.util.FileUtil;

import java.io.File;

/**
 * On rollover, keeps the active log under a name built from the call meta data after a failed
 * attempt, otherwise deletes it.
 */
@SuppressWarnings("rawtypes")
public class CallLogsRollingPolicy extends RollingPolicyBase {

    static final String SUFFIX = ".calllog.log";

    protected RenameUtil mRenameUtils;
    /**
     * Scratch buffer that each createFileNameFromMeta call clears and reuses.
     */
    private StringBuilder mBuffer;
	protected CallLogsDataHolder mCallLogDataHolder; 

    public CallLogsRollingPolicy(Context context, RollingFileAppender<?> parent) {
		mCallLogDataHolder = new CallLogsDataHolder(context);
        mBuffer = new StringBuilder();
        // Links the appender so getActiveFileName can read its file property.
        setParent(parent);
    }

    @Override
    public void start() {
        mRenameUtils = new RenameUtil();
        super.start();
    }

    @Override
    public void rollover() throws RolloverFailure {
		if (this.mCallLogDataHolder.didHaveFailedAttempt()) {
			CallLogMeta meta = this.mCallLogDataHolder.getMetaData();
			if (meta == null) {
				// Without meta data no name can be built, so rollover fails here instead of
				// deleting the log.
				throw new RolloverFailure("no neta data to name the file");
			}
			try {
				String targetName = createFileNameFromMeta(meta);
				String activeFileName = getActiveFileName();
				if (activeFileName.equals(targetName)) {
					mRenameUtils
							.addWarn("Source and target files are the same ["
									+ activeFileName + "]. Skipping.");
					return;
				}

				File file = new File(activeFileName);

				if (!file.exists()) {
					throw new RolloverFailure("File [" + activeFileName
							+ "] does not exist.");
				}

				File target = new File(targetName);

                if (FileUtil.isParentDirectoryCreationRequired(target)) {
                    boolean result = FileUtil.createMissingParentDirectories(target);
                    if (!result) {
                        throw new RolloverFailure("Failed to create parent directories for ["
                                + target.getAbsolutePath() + "]");
                    }
                }

                mRenameUtils.addInfo("Renaming file [" + file + "] to ["
                        + target + "]");

                // File.renameTo returns false instead of throwing. Copying is tried only when the
                // two paths are on different file stores. Otherwise only warnings are logged and
                // the active file stays.
                if (!file.renameTo(target)) {
                    mRenameUtils.addWarn("Failed to rename file [" + file + "] as ["
                            + target + "].");

                    if (!FileStoreUtil.areOnSameFileStore(file, target.getParentFile())) {
                        mRenameUtils
                                .addWarn("Detected different file systems for source ["
                                        + activeFileName
                                        + "] and target ["
                                        + targetName
                                        + "]. Attempting rename by copying.");
                        doRenameByCopying(activeFileName, targetName);
                    } else {
                        mRenameUtils.addWarn("Please consider leaving the [file] option of "
                                        + RollingFileAppender.class.getSimpleName()
                                        + " empty.");
                        mRenameUtils.addWarn("See also "
                                + "http://logback.qos.ch/codes.html#renamingError");
                    }
                }
            } catch (Exception e) {
                // Wraps every failure from the try block, including the RolloverFailures thrown
                // above, with the cause attached.
                throw new RolloverFailure("could not rollover the log", e);
            }
        } else {
            File file = new File(getActiveFileName());
            // If the delete fails, the old log stays in place.
            file.delete();
        }
	}
    
    private void doRenameByCopying(String src, String target) throws RolloverFailure {
        FileUtil fileUtil = new FileUtil(mRenameUtils.getContext());
        fileUtil.copy(src, target);
        File srcFile = new File(src);
        // A failed delete of the source only logs a warning and leaves both copies on disk.
        if(!srcFile.delete()) {
            mRenameUtils.addWarn("Could not delete "+src);
        }
    }

	private File getActiveFileDirectory() {
		File logFile = new File(getActiveFileName());
		logFile = logFile.getAbsoluteFile();

		return logFile.getParentFile();
	}

    /**
     * For example, meta (c1, ms2, null tag) at time 1700 yields the absolute path of
     * c1_ms2__1700.calllog.log in the active file's folder, since a null tag becomes an empty
     * segment.
     */
    private String createFileNameFromMeta(CallLogMeta meta) {
        StringBuilder newFileName = mBuffer;
		newFileName.setLength(0);
		newFileName.append(meta.getConferenceId())
				.append("_")
				.append(meta.getMediaServer())
				.append("_")
				.append(meta.getTag() == null ? "" : meta.getTag())
				.append("_")
				.append(System.currentTimeMillis());
		newFileName.append(SUFFIX);		
		File activeFileDirectory = getActiveFileDirectory();
		File targetFile = new File(activeFileDirectory, newFileName.toString());	
		return targetFile.getAbsolutePath();
	}


    @Override
    public String getActiveFileName() {
        // Returns the appender's raw file property as set, not a resolved absolute path.
        return getParentsRawFileProperty();
    }
}
