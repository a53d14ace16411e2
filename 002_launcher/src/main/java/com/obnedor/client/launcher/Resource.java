/*
 * Each instance tracks one local file that must match an expected MD5 hash, and its constructor
 * queues a background job that brings the file to that state. The job checks the existing copy
 * first, then asks Preinstaller for one, then downloads from remotePath, then downloads once more
 * with a query string that bypasses caches. It ends in FILE_GOOD or FILE_BAD. Downloads from all
 * instances run one at a time under a shared static lock. Size and state fields are volatile so
 * ProgressManager listeners on other threads can read them. isOk blocks until the job has
 * finished, while getState and getDownloadProgress return at once.
 */
package com.obnedor.client.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

/**
 * Wrapper around the files we use.
 */
public class Resource implements Comparable<Resource> { // NOPMD
	/** The possible operational states of a Resource */
	public static enum State {
		/** Resource is Good! Commence using thus. */
		FILE_GOOD,
		/** Resource is bad, even after being fetched again. */
		FILE_BAD,
		/** Resource is waiting it's turn to get or generated. */
		FILE_PENDING,
		/** Resource is in the process of being retrieved or generated. */
		FILE_LOADING
	};

	// Used to serialise downloads.
	private static final Object DOWNLOAD_LOCK = new Object();
	private File localFile;
	private String remotePath;
	/**
	 * Expected hash as 32 lowercase hex digits, compared by equals against the output of
	 * getLocalHashCode.
	 */
	private String hashValue;
	// Released once the worker has finished with the file.

	private CountDownLatch workLatch = new CountDownLatch(1);

	// Current state of this resource.
	private volatile State state;

	// How big do we think it ought to be?
	private volatile long completeFileSize;

	// How big is it now?
	private volatile long currentFileSize;

	/** Creates a new Resource with a local file and a remote path.
	 * @param localFile Locally installed file
	 * @param remotePath Remote resource for updating the file
	 * @param hashValue MD5 hash code for file contents.
	 * @throws IOException
	 */
	public Resource(final File localFile, final String remotePath, String hashValue)
			throws IOException {
		state = State.FILE_PENDING;
		// Long.MAX_VALUE means the size is unknown until a download reads the server's length, so
		// progress reads as 0 of MAX_VALUE until then.
		completeFileSize = Long.MAX_VALUE;
		currentFileSize = 0;
		this.localFile = localFile;
		this.remotePath = remotePath;
		if (hashValue.isEmpty()) {
			Logger.warn("Empty hashcode for " + localFile.getName(), null);
		} else {
			// Left-pads with zeros to match getLocalHashCode, so "abc" becomes 29 zeros then
			// "abc"; an empty hash stays empty, and because a computed hash always has 32 digits,
			// such a resource never reaches FILE_GOOD.
			while (hashValue.length() < 32) {
				hashValue = "0" + hashValue;
			}
		}
		this.hashValue = hashValue;
		// Called last so every field is set before the job can run, although the object is handed
		// to another thread before the constructor returns.
		startWorker();
	}

	private void startWorker() {
		final Runnable doRun = new Runnable() {
			@Override
			public void run() {
				doWork();
			}
		};
		// The constructor does not wait; completion is signalled only through workLatch.
		LauncherThreadPool.submitWork(doRun);
	}

	/** Worker method to perform the file-copy/check/download activity
	 */
	private void doWork() {
		try {
			// Each step runs only if the one before failed to give a copy whose hash matches.
			if (isLocalFileGood()) {
				return;
			}
			// Short-circuit: the hash is checked here only when Preinstaller reports that it
			// supplied the file.
			if (fetchPreinstallFile() && isLocalFileGood()) {
				return;
			}
			// First download may be answered from an intermediate cache, which is why a second
			// attempt with a cache-buster follows.
			fetchRemoteFile(false);
			if (isLocalFileGood()) {
				return;
			}
			Logger.warn("Fetched copy bad, retrying." + localFile, null);
			fetchRemoteFile(true);
			// On this last check a mismatching file is kept on disk for inspection rather than
			// deleted.
			if (isLocalFileGood(true)) {
				return;
			}
			Logger.warn("Re-fetched copy still bad." + localFile, null);
			state = State.FILE_BAD;
		} catch (final Throwable err) {
			Logger.fatal(new Error(
					"Error encountered while fetching/vetting client resources", err));
			// Should never get here.
		} finally {
			// Runs on every path, including after the catch, so isOk callers are always released;
			// they get false unless state reached FILE_GOOD.
			Logger.warn("File " + state + ": " + localFile, null);
			workLatch.countDown();
			ProgressManager.notifyListeners();
		}
	}

	private boolean fetchPreinstallFile() {
		return Preinstaller.fetchFile(this);
	}

	private void fetchRemoteFile(final boolean mustNotCache) {
		// State becomes FILE_LOADING before the download lock is taken, so a resource can show as
		// loading while it waits behind another download.
		state = State.FILE_LOADING;
		ProgressManager.notifyListeners();
		fetchFromServer(mustNotCache);
	}

	private void fetchFromServer(final boolean mustNotCache) {
		// Only one file is downloaded from the network at any given moment.
		synchronized (DOWNLOAD_LOCK) {
			// Taken after the lock is acquired, so the logged time excludes waiting for other
			// downloads.
			final long startTimestamp = System.currentTimeMillis();
			try {
				URL remoteFile;
				try {
					final File localPath = localFile.getParentFile();
					// Parent folders are created first, because FileOutputStream cannot create
					// missing directories.
					if (!localPath.exists()) {
						if (!localPath.mkdirs()) {
							Logger.fatal(new IOException(
									"Unable to create folder " + localPath));
						}
					}
					// Every time we run into trouble, we're going to add on a
					// cacheburster to the tail-end of the URL.
					String cacheBurster = "";
					if (mustNotCache) {
						// Appends the current millisecond count as a query string, making each
						// retry URL distinct to caches.
						cacheBurster = "?" + System.currentTimeMillis();
						Logger.debug("Using cacheburster with " + remotePath, null);
					}
					remoteFile = new URL(remotePath + cacheBurster);
				} catch (final MalformedURLException err) {
					throw new Error("Unrecoverable error downloading file "
							+ remotePath, err);
				}
				final HttpURLConnection httpConnection = (HttpURLConnection) remoteFile
						.openConnection();
				// getContentLengthLong returns -1 when the server sends no length, and then both
				// size checks below always warn.
				completeFileSize = httpConnection.getContentLengthLong();
				try (BufferedInputStream in = new BufferedInputStream(
							httpConnection.getInputStream(),
							1 << 17); // 128kb buffer
						final BufferedOutputStream bout = new BufferedOutputStream(
							new FileOutputStream(localFile), 1 << 14); // 16kb buffer
				) {
					final byte[] data = new byte[1 << 14]; // 16kb buffer
					// Reset per attempt so progress restarts from zero on the retry.
					currentFileSize = 0;
					int bytesRead = 0;
					// read returns -1 only at end of stream; listeners are notified after every
					// chunk.
					while ((bytesRead = in.read(data, 0, 1 << 14)) >= 0) {
						currentFileSize += bytesRead;
						bout.write(data, 0, bytesRead);
						ProgressManager.notifyListeners();
					}
					bout.close();
					in.close();
				}
				// Both size checks only log; whether the file is accepted is decided by the hash
				// check in doWork.
				if (currentFileSize != completeFileSize) {
					Logger.warn("Probable download fault for " + localFile
							+ " - expected " + completeFileSize
							+ " bytes, got " + currentFileSize + " bytes.", null);
				}
				// Compares the bytes actually on disk with the header length, separate from the
				// count of bytes received.
				if (localFile.length() != completeFileSize) {
					Logger.warn("Probable download fault for " + localFile
							+ " - file on disk: " + localFile.length()
							+ " bytes, downloaded " + currentFileSize
							+ " bytes.", null);
				}
			} catch (final IOException err) {
				// Failures are only logged; doWork's next hash check then sees a missing or
				// partial file and moves on to the next step.
				Logger.warn("Unable to download " + remotePath, err);
			} finally {
				final long now = System.currentTimeMillis();
				final long delta = now - startTimestamp;
				Logger.warn("Spent " + delta + " ms downloading " + remotePath, null);
			}
		}
	}

	private boolean isLocalFileGood() {
		return isLocalFileGood(false);
	}

	private boolean isLocalFileGood(final boolean keepBadFile) {
		// Once a file has been judged good it is never re-hashed.
		if (state == State.FILE_GOOD) {
			return true;
		}
		try {
			if (localFile == null) {
				// A null file is replaced by a temp file that is deleted on exit, and false sends
				// the download there.
				localFile = File.createTempFile("ecl", ".tmp");
				localFile.deleteOnExit();
				return false;
			} else if (!localFile.exists()) {
				// Zeroed so progress does not show stale bytes for a file that is absent.
				currentFileSize = 0;
				Logger.debug("Local resource not found: " + localFile
						+ " - need to fetch.", null);
				return false;
			} else {
				final String localHashCode = getLocalHashCode();
				if (localHashCode.equals(hashValue)) {
					state = State.FILE_GOOD;
					Logger.debug("Resource OK: " + localFile, null);
					return true;
				} else {
					currentFileSize = 0;
					Logger.warn("Resource Invalid: " + localFile, null);
					Logger.warn("HashCode mismatch: " + localHashCode + " != "
							+ hashValue, null);
					// keepBadFile is true only on doWork's final check.
					if (keepBadFile) {
						Logger.warn("Invalid Resource held for review as: "
								+ localFile, null);
					} else {
						// The bad copy is deleted before the next fetch; if deletion fails, a
						// snapshot build reports fatal at once, and any other build first logs the
						// hashes, paths and troubleshooting steps.
						if (!localFile.delete()) {
							if (Launcher.isSnapshotBuild()) {
								Logger.fatal(new IOException(
										"Unable to delete "
												+ " old/defunct file, is Solar already running?\n"
												+ "File: "	+ localFile));
							} else {
								Logger.warn(
										"Failure during fetch/update of a local resource.",
										null);
								Logger.warn("Remote copy: " + remotePath, null);
								Logger.warn("Local  copy: " + localFile, null);
								Logger.warn("Expected MD5 checksum: " + hashValue, null);
								Logger.warn("Local    MD5 checksum: " + localHashCode, null);
								Logger.warn("  The local copy was judged invalid, and the attempt to delete it failed.  No explicit reason was given.", null);
								Logger.warn("There are many reasons for encountering these errors.  More intractable causes include:", null);
								Logger.warn("   File in use or a permissions error.", null);
								Logger.warn("   A corrupt version was supplied across the network - antivirus, firewalls, etc are known to cause this.", null);
								Logger.warn("Basic troubleshooting can include: ", null);
								Logger.warn("      - Manually fetching the remote copy to test that it's not being blocked externally.  URL: "	+ remotePath, null);
								Logger.warn("      - Delete " + localFile, null);
								Logger.warn("      - Restart Windows - this clears any hidden processes holding the file open, and can correct subtle problems in Windows.", null);
								Logger.warn("      - Manually install the preinstall bundle - this bypasses the need for the launcher to download new files.", null);
								Logger.warn("      - Use the EXE installer from the Application server - this delivers a preinstall bundle to the default location.", null);
								Logger.fatal(
										new IOException("The Solar Launcher was unable to update local resource, it may be in use or read-only.\n"
												+ "The local file may be corrupt, or the remote server may be getting blocked.\n"));
							}
						}
						Logger.warn("Invalid Resource deleted: "
								+ localFile, null);
					}
					return false;
				}
			}
		} catch (final Throwable err) {
			// Any error here, including one thrown by getLocalHashCode, is passed to Logger.fatal;
			// the throw means the method never falls through without a result if fatal returns.
			Logger.fatal(new Error(
					"Error evaluating local resource file " + localFile, err));
			// Should never get to here - fatal is ... well ... fatal.
			throw new IllegalStateException(
					"Fatal error wasn't fatal.  ?!?");
		}
	}

	/** Gets the expected MD5 checksum for the file resource being managed
	 * @return The MD5 checksum of a correct copy of the local resource file.
	 */
	public String getRemoteHashCode() {
		return hashValue;
	}

	/** Gets the MD5 checksum of the local resource file.
	 * @return checksum Local file checksum
	 */
	public String getLocalHashCode() {
		// A missing file yields an empty string, and a path that exists but is not a regular file
		// throws.
		if (!localFile.exists()) {
			return "";
		}
		if (!localFile.isFile()) {
			throw new IllegalStateException(
					"Local resource file is not a file.");
		}
		try {
			final MessageDigest digester = MessageDigest.getInstance("MD5");
			try (InputStream in = new DigestInputStream(
					new FileInputStream(localFile), digester)) {
				final byte[] buffer = new byte[1 << 14];
				int numRead = 0;
				// Reading through DigestInputStream feeds every byte into digester; the buffer
				// contents are thrown away.
				while (numRead >= 0) {
					numRead = in.read(buffer);
				}
				in.close();
				final byte[] hash = digester.digest();
				// Signum 1 keeps the value positive, and toString(16) drops leading zeros, so a
				// digest starting 0x00 0x1f gives 30 digits and is padded back to 32.
				final BigInteger asNumber = new BigInteger(1, hash);
				String hashCode = asNumber.toString(16).toLowerCase();
				while (hashCode.length() < 32) {
					hashCode = "0" + hashCode;
				}
				return hashCode;
			}
		} catch (final Throwable err) {
			throw new Error("Failed to get hashcode for " + localFile, err);
		}
	}

	/**
	 * @return the localFile
	 */
	public File getLocalFile() {
		return localFile;
	}

	/** whether the resource is currently up to date, or is now.
	 * @return True if the local copy is up to date.
	 */
	public boolean isOk() {
		// Waits until the worker has counted down; an interrupt is discarded and the wait resumes,
		// so this call cannot be interrupted early.
		while (workLatch.getCount() > 0L) {
			try {
				workLatch.await();
			} catch (final InterruptedException e) {
				// We can eat this, as the while loop keeps the await from
				// resuming prematurely.
			}
		}
		return state == State.FILE_GOOD;
	}

	/**
	 * @return the state of this resource
	 */
	public State getState() {
		return state;
	}

	/**
	 * Gets an object representing the progress made downloading this file
	 * element.
	 *
	 * @return The progress made fetching the resource, which may be 1 if it's
	 *         already copied/valid.
	 */
	public Progress getDownloadProgress() {
		// A good file reports 1 of 1 even if it was never downloaded, for example when the
		// existing copy already matched.
		if (state == State.FILE_GOOD) {
			return new Progress(1, 1);
		} else {
			return new Progress(currentFileSize, completeFileSize);
		}
	}

	/**  The size of the underlying resource, if known.
	 * @return Size as reported by the remote web-server, or Long.MAX_VALUE if not yet known.
	 */
	public long getResourceSize() {
		// Long.MAX_VALUE before any download attempt, then the server's length, which may be -1.
		return completeFileSize;
	}

	/** The path of the remote resource, as supplied when the Resource object was created.
	 * @return The path as supplied by the remote server.
	 */
	public String getRemotePath() {
		return remotePath;
	}

	/** The file name at the end of the remote path.
	 * @return The last segment of the remote path.
	 */
	public String getRemoteFileName() {
		final String[] bits = remotePath.split("/");
				return bits[bits.length - 1];
	}

	@Override
	public int compareTo(final Resource that) {
		// Orders by remote file name only, so two resources with the same name in different
		// folders compare as equal.
		return this.getRemoteFileName().compareTo(that.getRemoteFileName());
	}

	@Override
	public String toString() {
		final StringBuilder ret = new StringBuilder("Resource[");
		ret.append("local: ").append(localFile);
		ret.append(", ");
		ret.append("remote: ").append(remotePath);
		ret.append(", ").append(state).append("]");
		return ret.toString();
	}
}
