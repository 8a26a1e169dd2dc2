/*
 * Gives JDBC access to a DICOM storage database whose tables follow a patient → study → series →
 * image hierarchy, plus an InstanceTable that maps image UIDs to a medium and a file path. A
 * lazily created singleton reads the URL and credentials from NCaseUI settings and loads the MySQL
 * or PostgreSQL driver that matches the URL. Each public operation opens its own connection
 * through getConnection, runs its statements, and closes everything itself or through
 * closeLeftOvers. SQL failures are traced and turned into false, null, empty or conservative
 * results instead of being thrown. Deletes cascade down from study to series to images and, when
 * asked, up by removing a parent that has no children left. Path lookups walk upward: a series
 * path is the folder of its first image, and a study path is the parent of the first series path
 * found.
 */
package com.jaltetia.dicom.util.db;

import com.jaltetia.dicom.util.QueryLevel;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import ncase.util.NCaseUI;

public class SqlDao {
	
	/**
	 * Stays null when the setting is missing or the constructor rejects the URL, so getInstance
	 * tries again on its next call.
	 */
	private static SqlDao instance = null;
	
	private String mDbUrl = null;
	private String mUser = null;
	private String mPass = null;
	
	public String getDbUrl(){
		return mDbUrl;
	}
	public String getPass(){
		return mPass;
	}
	public String getUser(){
		return mUser;
	}
	

	 /**
	  * Returns null when "DicomService.db" is unset or names an unsupported or driverless
	  * database, so every caller must check for null before use.
	  */
	 public static SqlDao getInstance(){
		 if(null == instance){
			 try{
				 String dbUrl = NCaseUI.getString("DicomService.db");
				 if(null != dbUrl){
					 instance = new SqlDao(dbUrl); 
				 }
			 }catch(IllegalArgumentException ex){
				 NCaseUI.trace("SqlDao", ex.getMessage(), 3);
				 instance = null;//the dbUrl is faulty so it doesn't make sense to use this SqlDao
			 }
		 }
		 return instance;
	 }
	 
	
	/**
	 * User and password come from settings with fallback defaults. The driver is chosen by URL
	 * prefix: "jdbc:mysql" loads the MySQL driver and "jdbc:postgresql" loads the PostgreSQL
	 * driver. Any other prefix, or a driver class that is not on the classpath, ends in
	 * IllegalArgumentException, which getInstance catches.
	 */
	private SqlDao(String dbUrl){
		if(null == dbUrl)throw new IllegalArgumentException("Null db url.");
		mDbUrl = dbUrl;
		mUser = NCaseUI.getString("DicomService.storageuser", "admin");
		mPass = NCaseUI.getString("DicomService.storagepw", "PASSWORD");
		
		try{

         if(mDbUrl != null && mDbUrl.startsWith("jdbc:mysql")){
            Class.forName("com.mysql.jdbc.Driver");
         }
         else if(mDbUrl != null && mDbUrl.startsWith("jdbc:postgresql")){
             Class.forName("org.postgresql.Driver");
         }
         else if(mDbUrl != null){
        	throw new IllegalArgumentException(
        			new StringBuffer("No support for DICOM DB: ").append(mDbUrl).toString());
         }    		 
		}catch(java.lang.ClassNotFoundException ex){
			throw new IllegalArgumentException(
	    			new StringBuffer("No driver for DICOM DB: ").append(mDbUrl).toString());
		}
	}
	
	/**
	 * Opens a connection and closes it at once. The result is true whenever a connection was
	 * obtained, even if closing it fails, and false on a null connection or an exception.
	 */
	public boolean checkConnection(){
		try{
			Connection conn = getConnection();
			if(null == conn){
				return false;
			}
			try{
				conn.close();
			}
			catch(Exception ex){
				//silently
			}
			return true;
		}
		catch(Exception ex){
			NCaseUI.trace("DicomCacheService", 
					new StringBuffer("checkConnection failed:").append(ex).toString(), 2);			
		}
		return false;
		
	}
	
	/**
	 * Removes the ImageLevel row and then the InstanceTable row for the same UID over one
	 * connection. Execute results are not checked, so an unknown UID still returns true. JDBC
	 * connections auto-commit by default, so if the second delete fails, the first has already
	 * taken effect.
	 */
	public boolean deleteInstance(String instanceUID){
		// Holds the statement currently running so the error trace can name the one that failed.
		String entireStatement = "";
		Connection conn = getConnection();
		if(null == conn){
			NCaseUI.trace("SqlDao.deleteInstance", "Not deleted: null sql connection", 2);
			return false;
		}
		try{
			entireStatement = "Delete FROM ImageLevel where SOPInsUID=?";
			PreparedStatement stmt = conn.prepareStatement(entireStatement);
			stmt.setString(1, instanceUID);
			stmt.execute();
			try{
				stmt.close();
			}catch(Exception ex){
				//silently
			}
			entireStatement = "Delete FROM InstanceTable where ImageUID=?";
			stmt = conn.prepareStatement(entireStatement);
			stmt.setString(1, instanceUID);
			stmt.execute();
			try{
				stmt.close();
			}catch(Exception ex){
				//silently
			}
			try{
				conn.close();
			}catch(Exception ex){
				//silently
			}
			return true;
		}catch(SQLException ex){					
			NCaseUI.trace("SqlDao.deleteInstance", 
					new StringBuffer("[")
					.append(instanceUID)
					.append("] failed<")
					.append(entireStatement)
					.append(">: ")
					.append(ex.getMessage()).toString(), 2);
			// closeLeftOvers puts each close in its own try, so passing null for the statement and
			// result set is harmless.
			closeLeftOvers(conn, null, null);
			return false;
		}
	}
	
	/**
	 * Looks up the parent series first, so an instance with no ImageLevel row returns false and
	 * nothing is deleted. With deleteAll, an emptied series is removed through
	 * deleteSeries(series, true), which can in turn remove an emptied study. For example, deleting
	 * the last image of series S in study T removes S, and removes T too if T has no other series.
	 */
	public boolean deleteInstance(String instanceUID, boolean deleteAll){
		boolean instanceDeleted = true;
		
		String seriesUID = getSeriesUidForInstance(instanceUID);
		if(null != seriesUID){
			instanceDeleted = this.deleteInstance(instanceUID);
			if(instanceDeleted){
				if(deleteAll){
					// seriesHasImages answers true when it cannot query, so the series is kept
					// when in doubt.
					if(!seriesHasImages(seriesUID)){
						this.deleteSeries(seriesUID, deleteAll);
					}
				}
			}
		}
		else{
			instanceDeleted = false;
		}
		return instanceDeleted;
	}

	/**
	 * Deletes every image of the series through deleteInstance, which opens a fresh connection per
	 * image while this result set stays open, and then deletes the SeriesLevel row. It stops at
	 * the first image that fails, so images deleted before that point stay deleted and the series
	 * row remains.
	 */
	public boolean deleteSeries(String seriesUID){
		String entireStatement = "";
		Connection conn = getConnection();
		if(null == conn){
			NCaseUI.trace("SqlDao.deleteSeries", "Not deleted: null sql connection", 2);
			return false;
		}
		try{
			entireStatement = "SELECT SopInsUID FROM ImageLevel WHERE SerParent=?";
			PreparedStatement stmt = conn.prepareStatement(entireStatement);
			stmt.setString(1, seriesUID);
			// execute returns true when the statement produced a result set, which is the case for
			// this SELECT.
			if(stmt.execute()){//result is set.
				ResultSet rs = stmt.getResultSet();
				while(rs.next()){
					String instanceUID = rs.getString("SopInsUID");
					boolean deleted = this.deleteInstance(instanceUID);
					if(!deleted){
						NCaseUI.trace("SqlDao.deleteSeries", 
								new StringBuffer("Not deleted: Unable to delete contained image [")
								.append(instanceUID)
								.append("]").toString(), 2);
						closeLeftOvers(conn, stmt, rs);
						return false;
					}
					
				}
			}
			entireStatement = "Delete FROM SeriesLevel where SerInsUID=?";
			stmt = conn.prepareStatement(entireStatement);
			stmt.setString(1, seriesUID);
			stmt.execute();
			try{
				stmt.close();
			}catch(Exception ex){
				//silently
			}
			try{
				conn.close();
			}catch(Exception ex){
				//silently
			}
			return true;
		}catch(SQLException ex){					
			NCaseUI.trace("SqlDao.deleteSeries", 
					new StringBuffer("[")
					.append(seriesUID)
					.append("] failed<")
					.append(entireStatement)
					.append(">: ")
					.append(ex.getMessage()).toString(), 2);
			closeLeftOvers(conn, null, null);
			return false;
		}
	}
	
	/**
	 * Same pattern one level up: an unknown series returns false untouched. With deleteAll, a
	 * study left without series is removed by deleteStudy, which does not go on to the patient
	 * level.
	 */
	public boolean deleteSeries(String seriesUID, boolean deleteAll){
		boolean seriesDeleted = true;
		
		String studyUID = getStudyUidForSeries(seriesUID);
		if(null != studyUID){
			seriesDeleted = this.deleteSeries(seriesUID);
			if(seriesDeleted){
				if(deleteAll){
					if(!studyHasSeries(studyUID)){
						this.deleteStudy(studyUID);
					}
				}
			}
		}
		else{
			seriesDeleted = false;
		}
		return seriesDeleted;
	}

	
	/**
	 * Removes each series of the study, with its images, through deleteSeries(String), then the
	 * StudyLevel row. The PatientLevel row is never touched. On a failed series, the series
	 * handled before it stay deleted.
	 */
	public boolean deleteStudy(String studyUID){
		String entireStatement = "";
		Connection conn = getConnection();
		if(null == conn){
			NCaseUI.trace("SqlDao.deleteStudy", "Not deleted: null sql connection", 2);
			return false;
		}
		try{
			entireStatement = "SELECT SerInsUID FROM SeriesLevel WHERE StuParent=?";
			PreparedStatement stmt = conn.prepareStatement(entireStatement);
			stmt.setString(1, studyUID);
			if(stmt.execute()){//result is set.
				ResultSet rs = stmt.getResultSet();
				while(rs.next()){
					String seriesUID = rs.getString("SerInsUID");
					boolean deleted = this.deleteSeries(seriesUID);
					if(!deleted){
						NCaseUI.trace("SqlDao.deleteStudy", 
								new StringBuffer("Not deleted: Unabled to delete contained series [")
								.append(seriesUID)
								.append("]").toString(), 2);
						closeLeftOvers(conn, stmt, rs);
						return false;
					}
				}
			}
			entireStatement = "Delete FROM StudyLevel where StuInsUID=?";
			stmt = conn.prepareStatement(entireStatement);
			stmt.setString(1, studyUID);
			stmt.execute();
			try{
				stmt.close();
			}catch(Exception ex){
				//silently
			}
			try{
				conn.close();
			}catch(Exception ex){
				//silently
			}
			return true;
		}catch(SQLException ex){					
			NCaseUI.trace("SqlDao.deleteStudy", 
					new StringBuffer("[")
					.append(studyUID)
					.append("] failed<")
					.append(entireStatement)
					.append(">: ")
					.append(ex.getMessage()).toString(), 2);
			closeLeftOvers(conn, null, null);
			return false;
		}
	}
	
	/**
	 * Opens a new connection on every call with the stored URL and credentials. On SQLException it
	 * traces and returns null, which is why each caller checks for null first.
	 */
	private Connection getConnection(){
		try{
			return  DriverManager.getConnection(mDbUrl, mUser, mPass);
		}catch(SQLException ex){
			NCaseUI.trace("SqlDao.getConnection",
				new StringBuffer("failed to get connection to database: ")
				.append(mDbUrl)
				.toString(), 2);
		}
		return null;
	}
	
	/**
	 * Returns the SerParent of the first matching ImageLevel row. It returns null when there is no
	 * connection, on an SQL error, or when no row matches; only the not-found case is traced at
	 * level 3.
	 */
	public String getSeriesUidForInstance(String instanceUID){				
		String entireStatement = "";
		Connection conn = getConnection();
		if(null == conn){
			NCaseUI.trace("SqlDao.getSeriesUid", 
					"Unable to determine series UID: null sql connection", 2);
			return null;
		}
		try{
			entireStatement = "SELECT SerParent FROM ImageLevel WHERE SOPInsUID=?";
			PreparedStatement stmt = conn.prepareStatement(entireStatement);
			stmt.setString(1, instanceUID);
			if(stmt.execute()){//result is set.
				ResultSet rs = stmt.getResultSet();
				if(rs.next()){
					String seriesUid = rs.getString("SerParent");
					// The method returns from inside the try, so it must close everything here;
					// the fall-through closes below run only when no row was found.
					closeLeftOvers(conn, stmt, rs);
					return seriesUid;
				}
				else{
					try{
						rs.close();
					}catch(Exception ex){
						//silently
					}
				}
			}
			try{
				stmt.close();
			}catch(Exception ex){
				//silently
			}
			try{
				conn.close();
			}catch(Exception ex){
				//silently
			}
		}
		catch(SQLException ex){			
			NCaseUI.trace("SqlDao.getSeriesUid", 
					new StringBuffer("[")
					.append(instanceUID)
					.append("] failed<")
					.append(entireStatement)
					.append(">: ")
					.append(ex.getMessage()).toString(), 2);
			closeLeftOvers(conn, null, null);
			return null;
		}
		NCaseUI.trace("SqlDao.getSeriesUid", 
				new StringBuffer("[")
				.append(instanceUID)
				.append("] failed: instance not found").toString(), 3);
		return null;		
	}
	
	/**
	 * Returns the StuParent of the first matching SeriesLevel row, or null if none. One
	 * closeLeftOvers call covers both the found and the not-found paths, and rs stays null when
	 * execute gives no result set.
	 */
	public String getStudyUidForSeries(String seriesUID){				
		String entireStatement = "";
		Connection conn = getConnection();
		
		if(null == conn){
			NCaseUI.trace("SqlDao.getStudyUidForSeries",
					"Unable to determine study UID: null sql connection", 2);
			return null;
		}
		String studyID = null;
		try{
			entireStatement = "SELECT StuParent FROM SeriesLevel WHERE SerInsUID=?";
			PreparedStatement stmt = conn.prepareStatement(entireStatement);
			stmt.setString(1, seriesUID);
			ResultSet rs = null;
			if(stmt.execute()){//result is set.
				rs = stmt.getResultSet();
				if(rs.next()){
					studyID = rs.getString("StuParent");					
				}
				else{					
					NCaseUI.trace("SqlDao.getStudyUidForSeries", 
							new StringBuffer("[")
							.append(seriesUID)
							.append("] failed: instance not found").toString(), 3);
				}
			}
			closeLeftOvers(conn, stmt, rs);
		}
		catch(SQLException ex){			
			NCaseUI.trace("SqlDao.getStudyUidForSeries", 
					new StringBuffer("[")
					.append(seriesUID)
					.append("] failed<")
					.append(entireStatement)
					.append(">: ")
					.append(ex.getMessage()).toString(), 2);
			closeLeftOvers(conn, null, null);
			return null;
		}
		return studyID;		
	}
	
	/**
	 * Mirrors getStudyUidForSeries one level up and returns the study's PatParent, or null when
	 * the study is unknown or the query fails.
	 */
	public String getPatientUidForStudy(String studyUID){				
		String entireStatement = "";
		Connection conn = getConnection();
		
		if(null == conn){
			NCaseUI.trace("SqlDao.getPatientUidForStudy",
					"Unable to determine study UID: null sql connection", 2);
			return null;
		}
		String patientID = null;
		try{
			entireStatement = "SELECT PatParent FROM StudyLevel WHERE StuInsUID=?";
			PreparedStatement stmt = conn.prepareStatement(entireStatement);
			stmt.setString(1, studyUID);
			ResultSet rs = null;
			if(stmt.execute()){//result is set.
				rs = stmt.getResultSet();
				if(rs.next()){
					patientID = rs.getString("PatParent");					
				}
				else{					
					NCaseUI.trace("SqlDao.getPatientUidForStudy", 
							new StringBuffer("[")
							.append(studyUID)
							.append("] failed: instance not found").toString(), 3);
				}
			}
			closeLeftOvers(conn, stmt, rs);
		}
		catch(SQLException ex){			
			NCaseUI.trace("SqlDao.getPatientUidForStudy", 
					new StringBuffer("[")
					.append(studyUID)
					.append("] failed<")
					.append(entireStatement)
					.append(">: ")
					.append(ex.getMessage()).toString(), 2);
			closeLeftOvers(conn, null, null);
			return null;
		}
		return patientID;		
	}			
	
	/**
	 * Starts from true and keeps true when there is no connection or the query fails. Delete
	 * cascades that ask this before removing a parent therefore leave the parent in place rather
	 * than delete it by mistake.
	 */
	public boolean seriesHasImages(String seriesUID){
		
		Connection conn = getConnection();
		
		if(null == conn){
			NCaseUI.trace("SqlDao.hasImages",
					"Cannot determine if series has images: null sql connection", 2);
			return true;
		}
		boolean hasImages = true;
		
		try{
			PreparedStatement stmt = conn.prepareStatement("Select * FROM ImageLevel where SerParent=?");
			stmt.setString(1, seriesUID);
			ResultSet rs = null;
			if(stmt.execute()){
				rs = stmt.getResultSet();
				// Any single row is enough, so the method fetches at most one row instead of
				// counting.
				hasImages = rs.next() ? true : false;
			}
			closeLeftOvers(conn, stmt, rs);			
		}
		catch(SQLException ex){
			closeLeftOvers(conn, null, null);
			NCaseUI.trace("SqlDao.hasImages", 
					new StringBuffer("Cannot determine if series has images: ")
			.append(ex.getMessage()).toString(), 2);
		}
		return hasImages;
	}
	
	/**
	 * Same conservative rule as seriesHasImages: true unless the query runs and finds no
	 * SeriesLevel row for the study.
	 */
	public boolean studyHasSeries(String studyUID){
		Connection conn = getConnection();
		
		if(null == conn){
			NCaseUI.trace("SqlDao.studyHasSeries",
					"Cannot determine if study has series': null sql connection", 2);
			return true;
		}
		boolean hasSeries = true;
		
		try{
			PreparedStatement stmt = conn.prepareStatement("Select * FROM SeriesLevel where StuParent=?");
			stmt.setString(1, studyUID);
			ResultSet rs = null;
			if(stmt.execute()){
				rs = stmt.getResultSet();
				hasSeries = rs.next() ? true : false;				
			}
			closeLeftOvers(conn, stmt, rs);			
		}
		catch(SQLException ex){
			closeLeftOvers(conn, null, null);
			NCaseUI.trace("SqlDao.studyHasSeries", 
					new StringBuffer("Cannot determine if study has series': ")
			.append(ex.getMessage()).toString(), 2);
		}
		return hasSeries;
	}
	
	/**
	 * Same conservative rule for StudyLevel rows under a patient: true on a missing connection or
	 * on an SQL error.
	 */
	public boolean patientHasStudies(String patientUID){
		Connection conn = getConnection();
		
		if(null == conn){
			NCaseUI.trace("SqlDao.patientHasStudies",
					"Cannot determine if patient has any studies: null sql connection", 2);
			return true;
		}
		boolean hasStudies = true;
		
		try{
			PreparedStatement stmt = conn.prepareStatement("Select * FROM StudyLevel where PatParent=?");
			stmt.setString(1, patientUID);
			ResultSet rs = null;
			if(stmt.execute()){
				rs = stmt.getResultSet();				
				hasStudies = rs.next() ? true : false;				
			}
			closeLeftOvers(conn, stmt, rs);			
		}
		catch(SQLException ex){
			closeLeftOvers(conn, null, null);
			NCaseUI.trace("SqlDao.patientHasStudies", 
					new StringBuffer("Cannot determine if patient has any studies: ")
			.append(ex.getMessage()).toString(), 2);
		}
		return hasStudies;
	}

	/**
	 * Dispatches by query level. STUDY deletes only downward. SERIES and INSTANCE pass
	 * deleteAll=true, so emptied parents are removed as well. PATIENT and any other level return
	 * false.
	 */
	public boolean delete(QueryLevel level, String uid){
		if(QueryLevel.PATIENT == level){
			return false; //deleting a whole patient is not supported
		}
		else{
			if(QueryLevel.STUDY == level){
				
				return deleteStudy(uid);
			}
			else if(QueryLevel.SERIES == level){
				return deleteSeries(uid, true); 
			}
			else if(QueryLevel.INSTANCE == level){
				return deleteInstance(uid, true);
			}
		}
		return false;
	}
	
	/**
	 * Joins the series, image and instance tables. Each row becomes a 7-element String[] in SELECT
	 * order: study UID, series UID, SOP instance UID, insert date, insert time, medium and path.
	 * The normalized date is concatenated into the SQL text and compared with InsertDate, and
	 * InsertDate>0 drops rows with no recorded date. On failure, the rows already collected are
	 * still returned.
	 */
	public Vector getInstancesInsertedBefore(Date date){
		String normalizedDate = NCaseUI.getNormalizedDate(date);
		Vector<String[]> instancePaths = new Vector<String[]>();
		ResultSet rs = null;
		Connection conn = getConnection();
		if(null == conn){
			NCaseUI.trace("SqlDao.getInstancesInsertedBefore",
					"Cannot get instance list: null sql connection", 2);
			return instancePaths;
		}
		try{
			Statement stmt = conn.createStatement();
			String query = 
				new StringBuffer("SELECT SeriesLevel.StuParent,ImageLevel.SerParent,ImageLevel.sopinsuid,")
				.append("ImageLevel.InsertDate,ImageLevel.InsertTime,InstanceTable.medium,InstanceTable.path ")
				.append("FROM SeriesLevel,ImageLevel,InstanceTable ")
				.append("WHERE ImageLevel.sopinsuid=InstanceTable.imageuid ")
				.append(" AND SeriesLevel.SerInsUID=ImageLevel.SerParent ")
				.append(" AND ImageLevel.InsertDate>0 ")
				.append(" AND ImageLevel.InsertDate<")
				.append(normalizedDate).append(";").toString();
			// Statement.execute returns true when the query yields a result set.
			if(stmt.execute(query)){//result is set.
				rs = stmt.getResultSet();				
				while(rs.next()){
				   // JDBC columns are 1-based, so slot i holds column i+1. For example, slot 0
				   // holds StuParent and slot 6 holds path.
				   String[] instanceInfo = new String[7];
				   for(int i=0;i<7;i++){
					   instanceInfo[i] = rs.getString(i+1);
				   }
				   instancePaths.add(instanceInfo);				   
				}
				closeLeftOvers(conn, stmt, rs);				
			}
		}catch(Exception ex){
			closeLeftOvers(conn, null, rs);
			NCaseUI.trace("SqlDao",
				new StringBuffer("Failed to get instances older than: ")
				.append(normalizedDate)
				.append(" : ")
				.append(ex).toString(), 2);			
		}		
		return instancePaths;
	}
	

	/**
	 * studyUID must not be null, because it is trimmed. Series are tried in database order until
	 * one gives a path, and the study path is that path's parent. For example, image
	 * /data/T/S/img.dcm gives series /data/T/S and study /data/T.
	 */
	public String getPathToStudy(String studyUID){
		String sUID = studyUID.trim();
		String[] seriesIDs = getSeriesInStudy(sUID);
		String path = null;
		//the study path is the parent of the first series path that can be found
		for(int i=0;i<seriesIDs.length;i++){
			path = getPathToSeries(seriesIDs[i]);
			if(null != path){
				break;
			}
		}
		if(null == path){
			NCaseUI.trace("SqlDao", 
					new StringBuffer("Failed to get path to study: ")
					.append(sUID)
					.append(" : no images or does not exist?").toString(), 2);
			
			return null;
		}
		return new File(path).getParent();
	}

	
	
	/**
	 * The UID is trimmed before the query. The result is an empty array when there is no
	 * connection, and holds whatever was collected before an error if the query fails partway.
	 */
	public String[] getImagesInSeries(String seriesUID){
		String sUID = seriesUID.trim();		
		ResultSet rs = null;
		Connection conn = getConnection();
		if(null == conn){
			NCaseUI.trace("SqlDao.getImagesInSeries",
					"Cannot get images in series: null sql connection", 2);
			return new String[0];
		}
		Vector<String> imageInSeries = new Vector<String>();
		try{
			PreparedStatement stmt = conn.prepareStatement("Select SOPInsUID FROM ImageLevel WHERE SerParent = ?");
			stmt.setString(1, sUID);
			if(stmt.execute()){//result is set.
				rs = stmt.getResultSet();
				while(rs.next()){
					String instanceUID = rs.getString(1);
					imageInSeries.add(instanceUID);
				}								
			}
			closeLeftOvers(conn, stmt, rs);
		}catch(Exception ex){
			closeLeftOvers(conn, null, null);
			NCaseUI.trace("SqlDao.getImagesInSeries",
				new StringBuffer("Failed to get images for series: ")
				.append(sUID)
				.append(" : ")
				.append(ex).toString(), 2);			
		}
		return imageInSeries.toArray(new String[imageInSeries.size()]);
	}
	

	/**
	 * Same shape as getImagesInSeries one level up, returning the SerInsUID of each SeriesLevel
	 * row under the trimmed study UID.
	 */
	public String[] getSeriesInStudy(String studyUID){
		String sUID = studyUID.trim();		
		ResultSet rs = null;
		Connection conn = getConnection();
		if(null == conn){
			NCaseUI.trace("SqlDao.getSeriesInStudy",
					"Cannot get series in study: null sql connection", 2);
			return new String[0];
		}
		Vector<String> seriesInStudy = new Vector<String>();
		try{
			PreparedStatement stmt = conn.prepareStatement("Select SerInsUID FROM SeriesLevel WHERE StuParent = ?");
			stmt.setString(1, sUID);
			if(stmt.execute()){//result is set.
				rs = stmt.getResultSet();
				while(rs.next()){
					String seriesUID = rs.getString(1);
					seriesInStudy.add(seriesUID);
				}	
				
			}
			closeLeftOvers(conn, stmt, rs);	
		}catch(Exception ex){
			closeLeftOvers(conn, null, null);
			NCaseUI.trace("SqlDao.getSeriesInStudy",
				new StringBuffer("Failed to get series for study: ")
				.append(sUID)
				.append(" : ")
				.append(ex).toString(), 2);			
		}
		return seriesInStudy.toArray(new String[seriesInStudy.size()]);
	}
	
	/**
	 * Only the first image returned is checked. If that image has no InstanceTable path, the
	 * result is null even when other images of the series have one.
	 */
	public String getPathToSeries(String seriesUID){
		String sUID = seriesUID.trim();
		String[] imgUIDs = getImagesInSeries(sUID);
		String instancePath = null;
		String seriesPath = null;
		if(imgUIDs.length != 0){		
			instancePath = getImagePath(imgUIDs[0]);
			if(null != instancePath){
				seriesPath = new File(instancePath).getParent();
			}
		}
		else{
			NCaseUI.trace("SqlDao", 
				new StringBuffer("Failed to get path to series: ")
				.append(sUID)
				.append(" : no images or does not exist?").toString(), 2);
		}
		return seriesPath;
	}
	
	/**
	 * Returns the Path of the first InstanceTable row for the trimmed UID. It returns null when
	 * there is no row, no connection or an error.
	 */
	public String getImagePath(String instanceUID){
		String instanceUID1 = instanceUID.trim();
		ResultSet rs = null;
		Connection conn = getConnection();
		if(null == conn){
			NCaseUI.trace("SqlDao.getImagePath",
					"Cannot get path to image: null sql connection", 2);
			return null;
		}
		String path = null;
		try{
			PreparedStatement stmt = conn.prepareStatement("Select Path FROM InstanceTable WHERE ImageUID = ?");
			stmt.setString(1, instanceUID1);
			if(stmt.execute()){//result is set.
				rs = stmt.getResultSet();
				if(rs.next()){
				   path = rs.getString(1);
				}								
			}
			closeLeftOvers(conn, stmt, rs);
		}catch(Exception ex){
			closeLeftOvers(conn, null, null);
			NCaseUI.trace("SqlDao.getImagePath",
				new StringBuffer("Failed to get path to image: ")
				.append(instanceUID1)
				.append(" : ")
				.append(ex).toString(), 2);			
		}
		return path;
	}
	
	/**
	 * Closes in the order result set, statement, connection. Each close has its own try, so a null
	 * argument (its NullPointerException is caught) or a failing close never stops the later
	 * closes.
	 */
	private void closeLeftOvers(Connection conn, Statement stmt, ResultSet rs){
		try{
			rs.close();
		}catch(Exception ex){
			//silently
		}
		try{
			stmt.close();
		}catch(Exception ex){
			//silently
		}
		try{
			conn.close();
		}catch(Exception ex){
			//silently
		}		
	}
}
