package ncase.dicom;
import com.jaltetia.dicom.util.fs.DicomFilesAgedBetweenFilter;
import com.jaltetia.dicom.util.fs.DicomFilesOlderThanFilter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;
import ncase.util.DataFileListener;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;

public class DicomCacheService extends DicomService implements FilenameFilter, DataFileListener {
	protected String db;

	/**
	 * Counters and flags for one refiled file, or for one database pruning pass.
	 */
	private class DbReport {
		public String path;
		public boolean compressed;
		public boolean uncompressed;
		public boolean pathExtended;
		public boolean copied;
		public boolean existed;
		public boolean recover;
		public boolean indexingFailed;
		public int errors, conflicts, duplicates, missing;
		public int allocatedPIDs;
		public int allocatedUIDs;
		public int newFiles, newPatients, newStudies, newSeries, newImages, newInstances;
		public int updateFiles, updatePatients, updateStudies, updateSeries, updateImages, updateInstances;
		public int deletedFiles, deletedPatients, deletedStudies, deletedSeries, deletedImages, deletedInstances;
		public double startSize, size;

		public DbReport() {
		}
	}

	/**
	 * Returns one report per root. A set studyRoot replaces the configured storage roots.
	 */
	public String[][] checkLocalDb() {
		String[] roots;
		if (null != studyRoot) {
			roots = new String[1];
			roots[0] = studyRoot;
		} else {
			roots = NCaseUI.getLocalStorageRoots();
		}
		String[][] reports = new String[roots.length][];
		for (int i = 0; i < roots.length; i++) {
			reports[i] = checkLocalFS(roots[i]);
		}
		return reports;
	}

	public String[] checkLocalFS(String path) {
		// Entry 0 holds the oldest file, 1 the sizes, 2 to 5 the running counters, and 6 the DB
		// and folder cleanup.
		String[] report = new String[7];

		long startDate = System.currentTimeMillis();

		// 864000000 ms is 10 days. Files are scanned in 10-day windows walking backwards from now
		// until a window starts before the oldest file.
		long endDate = startDate - 864000000;
		long oldestFile = getOldestFile(path);

		report[0] = path + " =>Oldest File: " + new Date(oldestFile);
		double size = 0;
		double newSize = 0;

		int totalFiles = 0;
		int compressed = 0;
		int uncompressed = 0;
		int recover = 0;
		int pathExtended = 0;
		int unchanged = 0;
		int already = 0;
		int deleted = 0;
		int copied = 0;
		int existed = 0;
		int noindex = 0;
		int errors = 0;
		int conflicts = 0;
		int duplicates = 0;
		int allocatedPIDs = 0;
		int allocatedUIDs = 0;
		int newFiles = 0;
		int newPatients = 0;
		int newStudies = 0;
		int newSeries = 0;
		int newImages = 0;
		int newInstances = 0;
		int updateFiles = 0;
		int updatePatients = 0;
		int updateStudies = 0;
		int updateSeries = 0;
		int updateImages = 0;
		int updateInstances = 0;

		System.out.println("Phase 1 Check all Files(" + path + ")...");
		// Windows move back 10 days at a time, and the loop stops once a window start falls before
		// the oldest file.
		while (oldestFile <= startDate) {
			String[] files = listAllDCMs(path, startDate, (startDate - endDate));
			if (null != files) {
				System.out.println("Phase 1, Total files in period " + new Date(endDate) + "=>" + new Date(startDate) + "=" + files.length);
				for (int i = 0; i < files.length; i++) {
					totalFiles++;
					File df = new File(files[i]);
					// A listed file that is gone by the time it is reached is counted as already
					// deleted.
					if (!df.exists()) {
						already++;
						continue;
					}
					try {
						DbReport report_attrs = reAnalyzeAndFile(files[i]);

						size += report_attrs.startSize;
						newSize += report_attrs.size;
						errors += report_attrs.errors;
						conflicts += report_attrs.conflicts;
						duplicates += report_attrs.duplicates;
						deleted += report_attrs.deletedFiles;
						allocatedPIDs += report_attrs.allocatedPIDs;
						allocatedUIDs += report_attrs.allocatedUIDs;
						newFiles += report_attrs.newFiles;
						newPatients += report_attrs.newPatients;
						newStudies += report_attrs.newStudies;
						newSeries += report_attrs.newSeries;
						newImages += report_attrs.newImages;
						newInstances += report_attrs.newInstances;
						updateFiles += report_attrs.updateFiles;
						updatePatients += report_attrs.updatePatients;
						updateStudies += report_attrs.updateStudies;
						updateSeries += report_attrs.updateSeries;
						updateImages += report_attrs.updateImages;
						updateInstances += report_attrs.updateInstances;

						if (report_attrs.copied) {
							copied++;
							if (report_attrs.compressed) {
								compressed++;
							}
							if (report_attrs.uncompressed) {
								uncompressed++;
							}
							if (report_attrs.pathExtended) {
								pathExtended++;
							}
							if (report_attrs.existed) {
								existed++;
							}
							if (report_attrs.recover) {
								recover++;
							}

							// After a copy, the copy is deleted and the original kept if indexing
							// failed. Otherwise the original is deleted, so each file survives in
							// exactly one place.
							if (report_attrs.indexingFailed) {
								noindex++;
								File undel = new File(report_attrs.path);
								if (undel.delete()) {
									deleted++;
								}
							} else {
								File del = new File(files[i]);
								if (deleteFile(del)) {
									deleted++;
								}
							}
						} else {
							if (report_attrs.indexingFailed) {
								noindex++;
							}
							unchanged++;
						}
					} catch (Exception e) {
						errors++;
						NCaseUI.trace("DicomCacheService", "checkLocalDB Exception: " + e, 2);
					}
				}
			}
			// Entries 2 to 5 are rewritten each window with running totals, so the final values
			// cover all windows.
			report[2] = "Total files=" + totalFiles
			+ ", Compressed=" + compressed
			+ ", Uncompressed=" + uncompressed
			+ ", Unchanged=" + unchanged
			+ ", Extended path=" + pathExtended
			+ ", Already Created=" + existed
			+ ", Copied=" + copied
			+ ", Deleted=" + deleted
			+ ", Already Deleted=" + already
			+ ", Recovered=" + recover
			+ ", Not Indexed=" + noindex
			+ ", Errors=" + errors;
			report[3] = "Allocated pids=" + allocatedPIDs
			+ ", Allocated uids=" + allocatedUIDs
			+ ", Conflicts=" + conflicts
			+ ", Duplicates=" + duplicates;
			report[4] =  "New Files=" + newFiles
			+ ", New Patients=" + newPatients
			+ ", New Studies=" + newStudies
			+ ", New Series=" + newSeries
			+ ", New Images=" + newImages
			+ ", New Instances=" + newInstances;
			report[5] = "Updated Files=" + updateFiles
			+ ", Updated Patients=" + updatePatients
			+ ", Updated Studies=" + updateStudies
			+ ", Updated Series=" + updateSeries
			+ ", Updated Images=" + updateImages
			+ ", Updated Instances=" + updateInstances;

			startDate = endDate;
			endDate -= 864000000;
			if (oldestFile<= startDate) {
				System.out.println("Interim report< from "+new Date(startDate)+">="+report[2]);
			}
		}
		// The ratio is computed in double, so a run with no files gives 0/0 = NaN, and the int
		// cast turns that into 0%. Example: 200 bytes shrinking to 150 bytes gives 75%.
		report[1] = "Original Size = " + size + ", New Size = " + newSize + " (" + ((int)((newSize * 100)/size)) + "%)";

		System.out.println("Phase 2 Check DB...");
		// Runs only after every window has been refiled, so rows for files that were moved and
		// deleted in phase 1 show up here as missing.
		DbReport db_report = removeEmptyFileReferences();
		report[6] = "Deleted Files=" + db_report.deletedFiles
		+ ", Deleted Patients=" + db_report.deletedPatients
		+ ", Deleted Studies=" + db_report.deletedStudies
		+ ", Deleted Series=" + db_report.deletedSeries
		+ ", Deleted Images=" + db_report.deletedImages
		+ ", Deleted Instances=" + db_report.deletedInstances
		+ ", Missing References=" + db_report.missing;

		System.out.println("Phase 3 Clean up file system...");
		int folders_removed = removeEmptyFolders();
		report[6] += ", Deleted Folders=" + folders_removed;

		return report;
	}

	private int removeEmptyFolders() {
		String[] roots;
		int deleted = 0;
		if (null != studyRoot) {
			roots = new String[1];
			roots[0] = studyRoot;
		} else {
			roots = NCaseUI.getLocalStorageRoots();
		}
		for (int i = 0; i < roots.length; i++)
			deleted += removeEmptyFolders(roots[i], true);
		return deleted;

	}

	private int removeEmptyFolders(String folder, boolean keep) {
		return removeEmptyFolders(new File(folder), keep);
	}

	private int removeEmptyFolders(File folder,  boolean keep) {
		int deleted = 0;
		try {
			String[] files = folder.list();

			if ((null == files) || (files.length < 1)) {
				if (keep)
					return deleted;
				if (folder.delete())
					deleted++;
				return deleted;
			}

			int count = 0;
			for (int i = 0; i < files.length; i++) {
				File f = new File(folder, files[i]);
				if (f.isDirectory()) {
					long time_since = System.currentTimeMillis() - f.lastModified();
					// Subfolders modified in the last 600000 ms (10 minutes) count as occupied and
					// are not descended into.
					if (time_since  < 600000 ) {
						count++;
					} else {
						deleted += removeEmptyFolders(f, false);
					}
				} else if (files[i].toLowerCase(NCaseUI.getSystemLocale()).indexOf("dcm") >= 0) {
					count++;
				} else if (!files[i].endsWith(".hd")) {
					NCaseUI.trace("DicomCacheService", "removeEmptyFolders found unexpected file = " + files[i] + " in " + folder, 3);
					count++;//so as not to delete!
				}
			}
			if (count == 0) {
				// The folder is listed again and the remaining files are deleted one by one. A
				// single failed delete keeps the folder.
				String[] invisfiles = folder.list();
				if ((invisfiles != null) && (invisfiles.length > 0)) {
					for (int i = 0; i < invisfiles.length; i++) {
						File f = new File(folder, invisfiles[i]);
						if (!f.delete())
							count++;//so as not to delete!
					}
				}
				if (count == 0) {
					if (folder.delete())
						deleted++;
				}
			}
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "removeEmptyFolders failed:" + e, 2);
		}
		return deleted;
	}

	private DbReport removeEmptyFileReferences() {
		DbReport report = new DbReport();
		// With no database URL, or when the connection fails, an all-zero report is returned and
		// nothing is pruned.
		if (null == db)
			return report;
		Connection con;
		Statement stmt = null;
		PreparedStatement stmt0 = null;
		try {
			con = DriverManager.getConnection(db,
					NCaseUI.getString("DicomService.storageuser", "admin"),
					NCaseUI.getString("DicomService.storagepw", "CHANGE_ME"));
		} catch (Exception e) {
			return report;
		}
		try {
			stmt = con.createStatement();
			stmt.execute("SELECT ImageUID,Path from InstanceTable;");
			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				String unique_uid = rs.getString("ImageUID");
				String path = rs.getString("Path");
				// Strips the 6-character "file:/" URL prefix so the rest can be checked as a file
				// path.
				if (path.startsWith("file:/"))
					path = path.substring(6);
				try {
					File f = new File(path);
					if (!f.exists()) {
						report.missing++;
						removeInstanceFromDb(con, unique_uid,  path, report);
					}
				} catch (Exception e) {
				}
			}
			rs.close();
		} catch (Exception e) {
		}
		try {
			stmt.close();
		} catch (Exception e) {
		}

		// Levels are pruned bottom-up (instances, series, studies, patients). Each pass sees the
		// children removed by the pass before it, so a patient whose last file vanished goes in a
		// single run.
		try {
			stmt = con.createStatement();
			stmt.execute("SELECT SerInsUID from SeriesLevel;");

			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				stmt0 = null;
				String series_uid = rs.getString("SerInsUID");

				try {
					stmt0 = con.prepareStatement("SELECT SOPInsUID from ImageLevel WHERE SerParent=?;");
					stmt0.setString(1, series_uid);
					stmt0.execute();
					ResultSet rs0 = stmt0.getResultSet();
					if (!rs0.next()) {
						removeSeriesFromDb(con, series_uid, report);
					}
					rs0.close();
				} catch (Exception e) {
				}
				try {
					stmt0.close();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		try {
			stmt.close();
		} catch (Exception e) {
		}

		try {
			stmt = con.createStatement();
			stmt.execute("SELECT StuInsUID from StudyLevel;");

			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				stmt0 = null;
				String study_uid = rs.getString("StuInsUID");

				try {
					stmt0 = con.prepareStatement("SELECT SerInsUID from SeriesLevel WHERE StuParent=?;");
					stmt0.setString(1, study_uid);
					stmt0.execute();
					ResultSet rs0 = stmt0.getResultSet();
					if (!rs0.next()) {
						removeStudyFromDb(con, study_uid, report);
					}
					rs0.close();
				} catch (Exception e) {
				}
				try {
					stmt0.close();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}

		try {
			stmt.close();
		} catch (Exception e) {
		}

		try {
			stmt = con.createStatement();
			stmt.execute("SELECT PatID from PatientLevel;");

			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				stmt0 = null;
				String pid = rs.getString("PatID");
				try {
					stmt0 = con.prepareStatement("SELECT StuInsUID from StudyLevel WHERE PatParent=?;");
					stmt0.setString(1, pid);
					stmt0.execute();
					ResultSet rs0 = stmt0.getResultSet();
					if (!rs0.next()) {
						removePatientFromDb(con, pid, report);
					}
					rs0.close();

				} catch (Exception e) {
				}
				try {
					stmt0.close();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}

		try {
			stmt.close();
		} catch (Exception e) {
		}

		return report;
	}

	/**
	 * Deletes the InstanceTable row and the ImageLevel row keyed by the same UID. The counters
	 * count statements that ran, not rows removed.
	 */
	private boolean removeInstanceFromDb(Connection con, String inst_uid,  String path, DbReport report) {
		PreparedStatement stmt = null;
		boolean deleted_image = false;
		try {
			stmt = con.prepareStatement("Delete from InstanceTable WHERE ImageUID=?;");
			stmt.setString(1, inst_uid);
			stmt.execute();
			report.deletedInstances++;
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "removeInstanceFromDb failed:" + e, 3);
		}
		try {
			stmt.close();
		} catch (Exception e) {
		}
		try {
			stmt = con.prepareStatement("Delete from ImageLevel WHERE SOPInsUID=?;");
			stmt.setString(1, inst_uid);
			stmt.execute();
			report.deletedImages++;
			deleted_image = true;
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "removeImageFromDb failed:" + e, 3);
		}
		try {
			stmt.close();
		} catch (Exception e) {
		}
		return deleted_image;
	}

	private boolean removeSeriesFromDb(Connection con, String series_uid,  DbReport report) {
		PreparedStatement stmt = null;
		boolean deleted_series = false;
		try {
			stmt = con.prepareStatement("Delete from SeriesLevel WHERE SerInsUID=?;");
			stmt.setString(1, series_uid);
			stmt.execute();
			report.deletedSeries++;
			deleted_series = true;
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "removeSeriesFromDb failed:" + e, 3);
		}
		try {
			stmt.close();
		} catch (Exception e) {
		}
		return deleted_series;
	}

	private boolean removeStudyFromDb(Connection con, String study_uid,  DbReport report) {
		PreparedStatement stmt = null;
		boolean deleted_study = false;
		try {
			stmt = con.prepareStatement("Delete from StudyLevel WHERE StuInsUID=?;");
			stmt.setString(1, study_uid);
			stmt.execute();

			report.deletedStudies++;
			deleted_study = true;
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "removeStudyFromDb failed:" + e, 3);
		}
		try {
			stmt.close();
		} catch (Exception e) {
		}

		return deleted_study;
	}

	private boolean removePatientFromDb(Connection con, String pid,  DbReport report) {
		PreparedStatement stmt = null;
		boolean deleted_patient = false;
		try {
			stmt = con.prepareStatement("Delete from PatientLevel WHERE PatID=?;");
			stmt.setString(1, pid);
			stmt.execute();

			report.deletedPatients++;
			deleted_patient = true;
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "removePatientFromDb failed:" + e, 3);
		}
		try {
			stmt.close();
		} catch (Exception e) {
		}
		return deleted_patient;
	}

	/**
	 * Recursive. If nothing older is found, or listing fails, this returns the current time. That
	 * is not earlier than startDate, so the window loop may not run at all.
	 */
	private long getOldestFile(String path) {
		long oldestFile = System.currentTimeMillis();
		File oldest = null;
		try {
			File[] list = new File(path).listFiles(new DicomFilesOlderThanFilter(oldestFile));
			for (int i = 0; i < list.length; i++) {
				if (list[i].lastModified() < oldestFile) {
					if (list[i].isDirectory()) {
						long inner = getOldestFile(list[i].getPath());
						if (inner < oldestFile) {
							oldestFile = inner;
							oldest = list[i];
						}
					} else {
						oldest = list[i];
						oldestFile = oldest.lastModified();
					}
				}
			}
		} catch (Exception e) {
		}
		return oldestFile;
	}

	/**
	 * Returns null if listing fails at this level. A failing subfolder is skipped. The Vector
	 * mixes single paths and sub-arrays, so a sizing pass comes before the copy pass.
	 */
	private String[] listAllDCMs(String path, long startTime, long period) {
		try {
			// The filter is given the newer bound first and the older bound second.
			File[] list = new File(path).listFiles(new DicomFilesAgedBetweenFilter(startTime, startTime - period));
			Vector results = new Vector();

			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory()) {
					String[] files = listAllDCMs(list[i].getPath(), startTime, period);
					if (null != files) {
						results.addElement(files);
					}
				} else {
					results.addElement(list[i].getPath());
				}
			}
			int resultSize = 0;
			for (int i = 0; i < results.size(); i++) {
				Object o = results.elementAt(i);
				if (o instanceof String) {
					resultSize++;
				} else {
					String[] paths = (String[])o;
					resultSize += paths.length;
				}
			}
			int index = 0;
			String[] resultFiles = new String[resultSize];

			for (int i = 0; i < results.size(); i++) {
				Object o = results.elementAt(i);
				if (o instanceof String) {
					resultFiles[index++] = (String)o;
				} else {
					String[] paths = (String[])o;
					for (int j = 0; j < paths.length; j++)
						resultFiles[index++] = paths[j];
				}
			}
			return resultFiles;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Parses the file, copies it to its UID-derived path if that differs, then indexes it from the
	 * new path.
	 */
	private DbReport reAnalyzeAndFile(String path) throws IOException, DicomException, Exception {
		DbReport report = new DbReport();

		DicomFile file = null;
		try {
			file = new DicomFile(true, path);
		} catch (Exception e) {
			report.errors++;
			File undeletable = new File(path);
			long time_since = System.currentTimeMillis() - undeletable.lastModified();
			// Unparseable files are deleted only when shorter than 132 bytes and untouched for
			// over an hour (3600000 ms). Failures younger than 30 s are not flagged as indexing
			// failures.
			if ((undeletable.length() < 132) && (time_since > 3600000)) {
				if (undeletable.delete()) {
					NCaseUI.trace("DicomCacheService", "reAnalyzeAndFile - delete bad file " + path, 2);
					report.deletedFiles++;
					return report;
				}
			}
			if (time_since > 30000) {
				report.indexingFailed = true;
				NCaseUI.trace("DicomCacheService", "reAnalyzeAndFile - left bad file " + path, 2);
			}
			return report;
		}

		report.path = path;
		report.startSize = (new File(path)).length();

		String newPath = getUpdatedPath(path, file);

		// The paths are compared as Files, so only a real change of location triggers a copy.
		if (!(new File(path).equals(new File(newPath)))) {
			if ((new File(newPath)).exists())
				report.existed = true;

			copyDBFile(path, newPath);
			report.copied = true;
			report.path = newPath;

			// A file counts as recovered when its old path held "-ERR" and the new one does not.
			if ((path.indexOf("-ERR") > 0) && (newPath.indexOf("-ERR") < 0)) {
				report.size = (new File(newPath)).length();
				report.recover = true;
			} else if (newPath.endsWith(".dcm")) {
				if (path.endsWith(".dcm")) {
					report.pathExtended = newPath.length() > path.length();
					report.size = report.startSize;
				} else {
					report.uncompressed = true;
					// The old name carried a 3-character ".gz" that the new name drops. Example:
					// "a/b/c.dcm.gz" (12) becoming "a/b/c.dcm" (9) gives 9 > 9, which is false, so
					// the path is not extended.
					report.pathExtended = newPath.length() > (path.length()-3);
					report.size = (new File(newPath)).length();
				}
			} else {
				if (path.endsWith(".dcm")) {
					report.compressed = true;
					// Mirror of the case above: the new name gains ".gz", so 3 is added to the old
					// length before comparing.
					report.pathExtended = newPath.length() > (path.length()+3);
					report.size = (new File(newPath)).length();
				} else {
					report.pathExtended = newPath.length() > path.length();
					report.size = report.startSize;
				}
			}
		} else {
			report.size = report.startSize;
		}
		// newPath is root/study/series/file, so three parents up is the storage root. Its name and
		// its parent's name go to dicomStore, where a nonzero result means failure.
		File theRoot = new File(newPath).getParentFile().getParentFile().getParentFile();
		if (dicomStore(file.toDicomMessage(),
				theRoot.getName(),
				theRoot.getParentFile().getName(),
				false, newPath, true, report, true) != 0) {
			report.indexingFailed = true;
		}

		return report;
	}

	private String getUpdatedPath(String path, DicomFile dd) {
		// Layout is study UID (0020,000D) / series UID (0020,000E) / SOP instance UID (0008,0018),
		// under the root three levels above the current file.
		String newPath = NCaseUI.uidToDirectory(dd.getString("[0x0020][0x000d]")) +
		NCaseUI.getFileSeparator() +
		NCaseUI.uidToDirectory(dd.getString("[0x0020][0x000e]")) +
		NCaseUI.getFileSeparator() +
		NCaseUI.uidToFilename(dd.getString("[0x0008][0x0018]"));

		if (doGzip) {
			newPath += ".gz";
		}
		String file_root = new File(path).getParentFile().getParentFile().getParent();

		// Only the first "-ERR" is removed (4 characters), and only when it is not at position 0.
		// Example: "/data/store-ERR" becomes "/data/store".
		int index = file_root.indexOf("-ERR");
		if (index > 0)
			file_root = file_root.substring(0, index) + file_root.substring(index+4);

		return (file_root + NCaseUI.getFileSeparator() + newPath);
	}
}
