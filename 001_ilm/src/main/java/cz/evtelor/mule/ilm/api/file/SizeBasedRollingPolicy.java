package cz.evtelor.mule.ilm.api.file;

import cz.evtelor.mule.ilm.api.LoggingErrorCode;
import cz.evtelor.mule.ilm.api.exception.InitializationException;
import cz.evtelor.mule.ilm.api.exception.ProcessingException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Size based rolling policy implementation
 *
 */
@Alias("size-based")
public class SizeBasedRollingPolicy implements RollingPolicy {

	/** Index placeholder in the filename pattern */
	public static final String PLACEHOLDER_INDEX = "%i";

	/** The logger */
	private static final Logger LOG = LoggerFactory.getLogger(SizeBasedRollingPolicy.class);

	/**
	 * Backup filename pattern. It <b>must</b> contain index placeholder "<b>%i</b>".
	 * Ie.:
	 * <p>
	 * <pre><b>
	 * backup%i.log
	 * </pre></b>
	 */
	@Parameter
	@Placement(tab = Placement.ADVANCED_TAB)
	@Alias(value = "filename-pattern", description = "Backup filename pattern.")
	private String backupFilenamePattern;

	/**
	 * Maximum count of rotated backup files, by default the count of rotated backup
	 * files is not limited. When the specified maximum is reached older files will
	 * be removed, so only the newest files will be kept
	 */
	@Parameter
	@Optional
	@Placement(tab = Placement.ADVANCED_TAB)
	@Alias(value = "max-backup-count", description = "Maximum count of rotated backup files.")
	private Integer maxBackupCount;

	/** The maximum size of the log file. By default it is 10 megabytes. */
	@Parameter
	@Optional(defaultValue = "10485760")
	@Placement(tab = Placement.ADVANCED_TAB)
	@Alias(value = "max-file-size", description = "Maximum file size.")
	private Long maxFileSize;

	/**
	 * Create a new instance.
	 */
	public SizeBasedRollingPolicy() {
	}

	/**
	 * @return the maxBackupCount
	 */
	public Integer getMaxBackupCount() {
		return maxBackupCount;
	}

	/**
	 * @return the maxFileSize
	 */
	public Long getMaxFileSize() {
		return maxFileSize;
	}

	/**
	 * @return the backupFilenamePattern
	 */
	public String getBackupFilenamePattern() {
		return backupFilenamePattern;
	}

	@Override
	public boolean rollover(Path path, long newDataSize) throws IOException {
		// A missing file is never rolled. A warning is logged and false is returned.
		if (Files.exists(path)) {
			// A record larger than the limit would not fit even in a freshly rolled file. It is
			// rejected before any file is touched.
			if (newDataSize > maxFileSize) {
				throw new ProcessingException(LoggingErrorCode.ILM_CON_002, MessageFormat
						.format("The data size is greater than the maximum file size {0}! "
								+ "Please adjust \'\'max-file-size\'\' accordingly.", maxFileSize));
			}

			final long size = Files.size(path);
			LOG.debug("File size: {}", size);

			// rolling?
			if (size + newDataSize <= maxFileSize) {
				LOG.debug("Rollout is not needed");
				return false;
			}

			LOG.debug("Rolling over file {}", path);
			final Path parent = path.normalize().getParent();

			// pattern for finding backup files
			// contains index regex
			final String pattern = backupFilenamePattern.replaceFirst(PLACEHOLDER_INDEX, "\\\\d+");

			// list all the contents of the parent directory
			// and filter out files not matching the pattern
			// sort them by index from highest to lowest
			final List<Path> foundBackupFiles;
			try (Stream<Path> listed = Files.list(parent)) {
				foundBackupFiles = listed.parallel().filter(p -> {
					final Path abs = p.normalize();
					return abs.getFileName().toString().matches(pattern);
				}).distinct().sorted(new Comparator<Path>() {

					private int compareIndexes(Path o1, Path o2) {
						// The operands are reversed to sort descending, so index 3 comes before index
						// 1 and the highest backup is first.
						return parseIndex(o2) - parseIndex(o1);
					}

					@Override
					public int compare(Path o1, Path o2) {
						return compareIndexes(o1, o2);
					}
				}).collect(Collectors.toList());
			}

			LOG.debug("foundBackupFiles: {}", foundBackupFiles);

			// the backup file with the highest index
			// it is the first one due to the sorted order
			Path lastFile = null;
			int lastIndex = 0;
			boolean hasBackups = foundBackupFiles != null && !foundBackupFiles.isEmpty();
			LOG.debug("hasBackups: {}", hasBackups);
			if (hasBackups) {
				lastFile = foundBackupFiles.get(0);
				lastIndex = parseIndex(lastFile);
			}

			LOG.debug("lastIndex: {}", lastIndex);
			// lastIndex is incremented in place, so the shift test below holds whenever any backup
			// exists. For example, backups 1 and 2 with no limit shift to 2 and 3, and the current
			// file becomes 1.
			int toIndex = ++lastIndex;
			// With a maximum of 3 and backups 1 to 3, the next index 4 is over the limit. Backup 3
			// is deleted and dropped from the list, 2 and 1 shift to 3 and 2, and the current file
			// takes 1.
			if (maxBackupCount != null && lastFile != null && toIndex > maxBackupCount) {
				// remove the last file we got over max backup count
				toIndex = 1;
				LOG.debug("Removing last file {}", lastFile);
				Files.deleteIfExists(lastFile);
				foundBackupFiles.remove(0);
			}
			if (lastIndex > 1) {
				toIndex = 1;
				// rename all the remaining files incrementing their index
				shiftBackups(foundBackupFiles, parent);
			}

			// move current file to the next index
			final Path moveTo = parent.resolve(backupFilename(toIndex));
			LOG.debug("Moving {} to {}", path, moveTo);
			Files.move(path, moveTo, StandardCopyOption.ATOMIC_MOVE);

			// recreate empty file
			LOG.debug("Creating empty file {}", path);
			// The log path must exist again after the move. createFile throws if something
			// recreated it in between.
			Files.createFile(path);

			return true;
		} else {
			LOG.warn("Log file does not exist: {}", path);
		}

		return false;
	}

	private void shiftBackups(final List<Path> files, final Path root) throws IOException {
		// files are sorted from the highest index, so no target is overwritten
		for (final Path source : files) {
			// The target name is built from the pattern, so backup2.log becomes backup3.log.
			final Path moveTo = root.resolve(backupFilename(parseIndex(source) + 1));
			LOG.debug("Moving {} to {}", source, moveTo);
			Files.move(source, moveTo, StandardCopyOption.ATOMIC_MOVE);
		}
	}

	/**
	 * Reads the digits between the placeholder position and the last occurrence of the pattern's
	 * suffix. With "backup%i.log", "backup12.log" gives begin 6 and end 8, so the index is 12.
	 * Non-digit text there throws NumberFormatException.
	 */
	private int parseIndex(Path path) {
		final int beginIndex = backupFilenamePattern.indexOf(PLACEHOLDER_INDEX);
		final String fileName = path.getFileName().toString();
		final int lastIndex = fileName.lastIndexOf(backupFilenamePattern.substring(beginIndex + PLACEHOLDER_INDEX.length()));
		LOG.debug("begin idx={}, last idx={}", beginIndex, lastIndex);
		final int idx = Integer.parseInt(fileName.substring(beginIndex, lastIndex));
		LOG.debug("Found index {} in file {}", idx, fileName);
		return idx;
	}

	@Override
	public void initialise() throws InitialisationException {
		// Exactly one placeholder is required because both parsing and naming use only its first
		// occurrence.
		final int count = StringUtils.countMatches(backupFilenamePattern, PLACEHOLDER_INDEX);
		if (count > 1) {
			throw new InitializationException(LoggingErrorCode.ILM_ANY_006,
					MessageFormat.format("Backup file name patterm {0} must contain no more than " + "one index placeholder \'\'%i\'\'.", backupFilenamePattern));
		} else if (count == 0) {
			throw new InitializationException(LoggingErrorCode.ILM_ANY_006,
					MessageFormat.format("Backup file name patterm {0} must contain index placeholder \'\'%i\'\'.", backupFilenamePattern));
		}
		if (maxFileSize <= 0) {
			throw new InitializationException(LoggingErrorCode.ILM_ANY_006, MessageFormat.format("Max file size {0} must be positive number.", maxFileSize));
		}
		// A null maximum means backups are never deleted.
		if (maxBackupCount != null && maxBackupCount <= 0) {
			throw new InitializationException(LoggingErrorCode.ILM_ANY_006, MessageFormat.format("Max backup count {0} must be positive number.", maxBackupCount));
		}
	}

	private String backupFilename(int i) {
		return backupFilenamePattern.replaceFirst(PLACEHOLDER_INDEX, Integer.toString(i));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SizeBasedRollingPolicy [backupFilenamePattern=");
		builder.append(backupFilenamePattern);
		builder.append(", maxBackupCount=");
		builder.append(maxBackupCount);
		builder.append(", maxFileSize=");
		builder.append(maxFileSize);
		builder.append("]");
		return builder.toString();
	}
}
