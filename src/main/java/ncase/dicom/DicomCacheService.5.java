package ncase.dicom;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import ncase.query.DefaultListModel;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/**
 *  The interface into the NCase cache also implements the DICOM listener
 *  that provides the DICOM data model as an image cache service.
 *  <p>
 *  This version is based on loose storage in a file hierarchy and a lightweight
 *  index scheme based on directories or alternatively a mySQL database.
 *  [start mySQL service and -- mysql -uroot to get interpreter]
 */
public class DicomCacheService extends DicomService
	implements FilenameFilter, DataFileListener {

/** Connection string. If null directories are used as index. */
protected String db;

/**
 *  Creates a find reply that carries the given UID at the requested level.
 *  @param info the request info
 *  @param db the UID put into the reply
 */
protected DicomPDU makeListObjectPDU(DicomMessage info, String db)
	throws DicomException {
	DicomPDU pdu;
	MessageItem reply = makeFindMessageReply( info.getObjectMessage() );
	String level = info.getObjectMessage().getString( "[0x0008][0x0052]" ).trim();

	reply.addString( "[0x0008][0x0052]", level );
	if( level.equals( "SERIES" ))
		reply.addString( "[0x0020][0x000e]", db );
	else {
		reply.addString( "[0x0020][0x0010]", db );
		reply.addString( "[0x0020][0x000d]", db );
	}
	if(getDebug())
		System.out.println("FIND-RSP["+level+"]=\n"+reply.toString());
	pdu = new DicomPdvPDU( info , reply );
	pdu.data[5] = 0x02; //cmd list type
	return pdu;
	}

/**
 *  Creates a reply using the fields in the data model.
 *  Some undefined attributes can return NULL from the database query.
 *  The loop runs until the request keys are exhausted, which ends it with
 *  an ArrayIndexOutOfBoundsException.
 *  @param info the request info
 *  @param dm the data model instance (Dicom TableModel implementation)
 *  @param index the selected row in the data model
 */
protected DicomPDU makeListObjectPDU(DicomMessage info,
	DefaultListModel dm, int index) throws DicomException {
	DicomPDU pdu;
	String value;
	String k;
	String tableRow;

	try {
		tableRow = (String)dm.getElementAt( index );
	} catch( Exception ex) {
		throw new DicomException("makeListObjectPDU: No such element");
	}
	MessageItem mi = info.getObjectMessage();
	MessageItem reply = makeFindMessageReply( mi );
	String level = mi.getString( "[0x0008][0x0052]" ).trim();

	reply.addString( "[0x0008][0x0052]", level );

try{
	// Only the request's own keys are answered, in request order. getKeyAt running past the last
	// key ends the loop. Any other exception is logged, and the keys filled so far are still sent.
	for (int i=0; ; i++) {
		k = mi.getKeyAt( i );
		if( k.endsWith( "[0x0000]" )) continue;
		if( k.endsWith( "[0x0001]" )) continue;
		if( k.equals( "[0x0008][0x0052]" )) continue; //done
		// A STUDY-level modality query is answered from the modalities-in-study field. Its commas
		// become backslashes, the DICOM multi-value separator, so "CT,MR" is sent as "CT\MR".
		if( "[0x0008][0x0060]".equals( k ) && "STUDY".equals( level )) {
			value = dm.getFieldValue( tableRow, "[0x0008][0x0061]" );
			if( value != null ) value = value.replace( ',', '\\');
			}
		else if( "[0x0008][0x0054]".equals( k )) {
			// The AEs field holds two titles split by "/". This key gets the part before the
			// slash, so "A/B" gives "A". With no slash, or a slash at index 0, the whole value is
			// kept.
			value = dm.getFieldValue( tableRow, "AEs" );
			if( value != null ) {
				int z = value.indexOf( "/" );
				if( z>0 ) value = value.substring( 0, z );
				}
			}
		else if( "[0x0040][0x0241]".equals( k )) {
			// This key gets the part after the slash, so "A/B" gives "B". With no slash the whole
			// value is used here as well.
			value = dm.getFieldValue( tableRow, "AEs" );
			if( value != null ) {
				int z = value.indexOf( "/" );
				if( z>0 ) value = value.substring( z+1 );
				}
			}
		else {
			value = dm.getFieldValue( tableRow, k );
			}
		byte[] ru = mi.getValueAt( i );
		if( ru != null && ru.length > 0 && getDebug())
			System.out.println("Find match @"+k+"="+new String(ru)+"/"+value);
		if( value != null ) {
			if( DicomDict.isDate( k )) value = NCaseUI.getNormalizedDate( value , null);
			else if( DicomDict.isTime( k )) value = NCaseUI.getNormalizedTime( value );
			else if( DicomDict.isName( k )) {
				//non-ASCII names switch the reply to UTF-8
				for( int g=0; g< value.length(); g++) {
					char c = value.charAt(g);
					int cc = (int) c & 0xffff;
					// One character below 0x20 or above 0x7f switches the whole reply to UTF-8.
					// The scan stops at the first such character.
					if((cc<0x20)||(cc>0x7f)) {
						reply.addString( "[0x0008][0x0005]", "ISO_IR 192" );
						reply.setCharSet( "utf-8" );
						break;
					}
				}
			}
			if( "US".equals( DicomDict.getDicomType( k ))) {
				try{
					// A US key is sent as a binary short. A value that does not parse as an int
					// goes out empty rather than being dropped.
					reply.addShort( k, Integer.parseInt( value ));
				}
				catch( Exception ex) {
					reply.putValue( k, new byte[0]);
					}
				}
			else reply.addString( k, value );
			}
		else {
			// A key with no value in the model is still echoed, with zero length, so every
			// requested key appears in the reply.
			reply.putValue( k, new byte[0] );
			}
		}
	} catch( ArrayIndexOutOfBoundsException ae) {
	} catch( Exception e) {
		System.out.println("DicomCacheService unexpected end of list="+e);
		e.printStackTrace();
		}
	if(getDebug())
		System.out.println("FIND-RSP["+level+"]=\n"+reply.toString());
	pdu = new DicomPdvPDU( info , reply );
	pdu.data[5] = 0x02; //cmd list type
	return pdu;
	}

/**
 *  Returns the stdout from a process
 */
protected String readStdout( InputStream in) {
	String result = "";
	byte [] read = new byte[4096];
	int i = 0;

	while( true ) {
		int j;
		try {
			// A read error is treated as end of stream, and what was read so far is returned.
			j = in.read();
		} catch( Exception tx) {
			j = -1;
			}
		if( j == -1 ) break;
		read[ i++ ] = (byte) j;
		// Bytes are turned into text every 4096 bytes, so 5000 bytes are decoded as 4096 and then
		// 904.
		if( i==read.length ) {
			result = result + new String( read , 0 , i );
			i = 0;
			}
		}
	result = result + new String( read , 0 , i );
	return result;
	}

/**
 * Passes a store request on to the store listener.
 *
 */
protected boolean doStore( String sop, String aetDest, String studyRoot )
	throws DicomException {
	DicomStoreListener dsl = getStoreListener();
	// Without a store listener a move cannot be served, so the request fails.
	if( dsl == null ) throw new DicomException("DicomCacheService: MOVE not valid");
	return dsl.doStoreRequest( sop , aetDest , studyRoot );
	}

/**
 *  Adds the required image index info to the local cache format.
 */
protected void addImageIndex( String outFilePath, MessageItem ri ) throws IOException {
	if( getDebug()) NCaseUI.trace("DicomCacheService","addImageIndex...", 99);
	// All three index tables are updated under the localhost source lock, so concurrent stores
	// cannot interleave their writes.
	synchronized( NCaseUI.getSourceLock("localhost")) {
		if( getDebug()) NCaseUI.trace("DicomCacheService","addImageIndex has lock", 99);
		Hdr table;
		String value;
		File temp;
		temp = new File( outFilePath );
		// Layout: for /c/A/S1/R1/img.dcm the image table is /c/A/S1/R1/imagedb.hd, the series
		// table /c/A/S1/seriesdb.hd and the study table /c/A/studydb.hd.
		temp = temp.getParentFile(); //go up to series dir
		table = getTable( temp.getPath() + NCaseUI.getFileSeparator() + "imagedb.hd" );
		value = makeImageDBEntry( ri );
		String uid = ri.getUID( "[0x0008][0x0018]" );
		if( uid == null ) {
			// Without an instance UID the file name is the key, so "img.dcm" gives "img". A name
			// starting with ".dcm" is kept whole because h must be above 0.
			uid = new File( outFilePath ).getName(); //just an id
			int h = uid.indexOf( ".dcm" );
			if( h > 0 ) uid = uid.substring( 0 , h );
			}
		table.put( uid , value );
		// Each level is flushed at once, so a failure at a higher level leaves the lower tables
		// already written.
		table.flush();

		temp = temp.getParentFile(); //series level
		table = getTable( temp.getPath() + NCaseUI.getFileSeparator() + "seriesdb.hd" );
		value = makeSeriesDBEntry( ri );
		uid = ri.getUID( "[0x0020][0x000e]" );
		if( uid == null ) {
			// Without a series UID the name of the file's directory, "R1" in the example, is the
			// key.
			uid = new File( outFilePath ).getParentFile().getName(); //just an id
			}
		table.put( uid , value );
		table.flush();

		temp = temp.getParentFile(); //study level
		table = getTable( temp.getPath() + NCaseUI.getFileSeparator() + "studydb.hd" );
		// The stored path is the last two directory names above the study, "c/A" in the example.
		value = makeStudyDBEntry( ri , temp.getParentFile().getName() + "/" + temp.getName() );
		uid = ri.getUID( "[0x0020][0x000d]" );
		if( uid == null ) {
			// Without a study UID the series directory's parent name, "S1" in the example, is the
			// key.
			uid = new File( outFilePath ).getParentFile().getParentFile().getName(); //just an id
			}
		table.put( uid , value );
		table.flush();
		}
	}

/** Gets a record table for add to and modification. */
protected Hdr getTable(String path) throws IOException {
	Hdr table;
	if( new File( path ).exists()) 	table = new Hdr( path );
	else {
		// A missing table starts empty but carries its path for the later flush.
		table = new Hdr();
		table.path = path;
		}
	return table;
	}

protected String makeImageDBEntry( MessageItem ri ) {
	String field;
	String result = "";

	//pad all fields to their fixed width
   field = ri.getString( "[0x0020][0x0013]"); //instance no
	// getString can return the text "null", so it is treated like a missing value. A missing
	// instance number defaults to "1".
	if( field == null || "null".equals( field )) field = "1";
     result += ListFields.padField( field.trim() , 5 );
	field = "" + ri.getShort( "[0x0028][0x0011]"); //columns
	result += ListFields.padField( field , 5 );
	field = "" + ri.getShort( "[0x0028][0x0010]"); //rows
	result += ListFields.padField( field , 5 );
	field = ri.getString( "[0x0028][0x0008]"); //frames: number
	if( field == null || "null".equals( field )) field = "1";
	result += ListFields.padField( field.trim(), 5 );
		field = ri.getUID( "[0x0008][0x0018]"); //image inst uid
	// Widths add up to 5+5+5+5+80+32 = 132 characters per image record.
	result = result + ListFields.padField( field , 80 );
	field = ri.getString( "[0x0054][0x0400]"); //image id
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 32 );
	return result;
	}

protected String makeSeriesDBEntry( MessageItem ri ) {
	String field;
	String result = "";

	//pad all fields to their fixed width
   field = ri.getString( "[0x0008][0x103e]"); //series descr
	if( field == null || "null".equals( field )) field = "";
     result = result + ListFields.padField( field.trim() , 30 );
	field = ri.getString( "[0x0008][0x0060]"); //modaility
	if( field == null || "null".equals( field )) field = "OT";
	result += ListFields.padField( field.trim(), 10 );
	field = ri.getUID( "[0x0020][0x000e]"); //series inst uid
	result += ListFields.padField( field , 100 );
	// The series record is 30+10+100+200+20+20+10+10 = 400 characters, with a 200-wide blank field
	// in the middle.
	result += ListFields.padField( null , 200); //empty field
	field = ri.getString( "[0x0032][0x1060]"); //request proc
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 20 );
	field = ri.getString( "[0x0018][0x0015]"); //body part
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 20 );
	field = ri.getString( "[0x0008][0x0021]"); //sdate
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 10 );
	field = ri.getString( "[0x0008][0x0031]"); //stime
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 10 );
	return result;
	}

protected String makeStudyDBEntry( MessageItem ri, String path ) {
	String field;
	String result = "";

	//pad all fields to their fixed width
   field = ri.getName( "[0x0010][0x0010]" , ""); //name
	if( field == null || "null".equals( field )) field = "";
	// Only the text before the first comma of the patient name is stored, so "DOE,JOHN" gives
	// "DOE".
	int t = field.indexOf( "," );
	if( t >= 0 ) field = field.substring( 0 , t );
     result += ListFields.padField( escapeAllUnicode( field ) , 30 );
	field = ri.getString( "[0x0010][0x0020]"); //patient id
	if( field == null || "null".equals( field )) field = "";
	result += ListFields.padField( field.trim() , 22 );
   field = ri.getString( "[0x0020][0x0010]"); //study id
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 20 );
	field = ri.getString( "[0x0008][0x0050]"); //accession
	if( field == null || "null".equals( field )) field = "";
	result += ListFields.padField( field.trim() , 20 );
	field = ri.getString( "[0x0008][0x0020]"); //sdate
	// Missing dates are stored as "00000000", not blank.
	if( field == null || "null".equals( field )) field = "00000000";
     result += ListFields.padField( field.trim() , 10 );
	field = ri.getString( "[0x0010][0x0040]"); //sex
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 4 );
	field = ri.getString( "[0x0010][0x0030]"); //birthdate
	if( field == null || "null".equals( field )) field = "00000000";
     result += ListFields.padField( field.trim() , 11 );
	field = ri.getUID( "[0x0020][0x000d]"); //study inst uid
	result += ListFields.padField( field , 100 );
	field = ri.getString( "[0x0008][0x0060]"); //modaility
	if( field == null || "null".equals( field )) field = "";
	result += ListFields.padField( field.trim() , 20 );
	field = ri.getString( "[0x0008][0x0080]"); //institution
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 50 );
	result += ListFields.padField( path , 40 ); //path
	field = ri.getString( "[0x0032][0x1060]"); //requesting proc
	if( field == null || "null".equals( field )) field = "";
	result += ListFields.padField( field.trim() , 20 );
	field = ri.getString( "[0x0008][0x1030]"); //study description
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 64 );
    // Every study written here is marked COMPLETED.
    result += ListFields.padField( "COMPLETED" , 16 ); //status
	field = ri.getString( "[0x0008][0x0030]"); //stime
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 12 ); //Dicom style time
	// The study record is 439 characters wide, with the study path at offset 327.
	return result;
	}

/**
 *  Gets the query fields from the request and returns them.
 */
protected Hashtable makeQuery( DicomMessage dpdv ) {
	Hashtable fields;

	MessageItem mi = dpdv.getObjectMessage();
	fields = new Hashtable();
try{
	for (int i=0; ; i++) {
		String k = mi.getKeyAt( i );
		// Only these keys become query fields. A zero-length value is stored as "".
		if( k.equals( "[0x0010][0x0010]" ) || k.equals( "[0x0010][0x0020]" ) ||
			k.equals( "[0x0010][0x0030]" ) || k.equals( "[0x0010][0x0040]" ) ||
			k.equals( "[0x0008][0x0050]" ) || k.equals( "[0x0008][0x0054]" ) ||
			k.equals( "[0x0020][0x0010]" ) || k.equals( "[0x0020][0x000d]" ) ||
			k.equals( "[0x0008][0x0020]" ) || k.equals( "[0x0008][0x0030]" ) ||
			k.equals( "[0x0032][0x000a]" ) ||
			k.equals( "[0x0008][0x0060]" ) || k.equals( "[0x0008][0x0061]" ) ||
			k.equals( "[0x0008][0x0080]" ) || k.equals( "[0x0008][0x1030]" ) ||
			k.equals( "[0x0018][0x0015]" ) || k.equals( "[0x0032][0x1060]" ) ||
			k.equals( "[0x0008][0x0090]" ) || k.equals( "[0x0008][0x103e]" ) ||
			k.equals( "[0x0020][0x000e]" ) || k.equals( "[0x0020][0x0011]" ) ||
			k.equals( "[0x0040][0x0241]" ) ||
			k.equals( "[0x0028][0x0011]" ) || k.equals( "[0x0028][0x0010]" ) ||
			k.equals( "[0x0028][0x0008]" ) || k.equals( "[0x0054][0x0400]" ) ) {
			String v = "";
			byte[] ru = mi.getValueAt( i );
			if( ru.length != 0 ) v = new String( ru ).trim();
			fields.put( k , v );
			}
		}
	} catch( Exception ex) { }
	return fields;
	}

/**
 *  Response status of closes.
 */
protected void closeFind( DicomMessage dpdv, int state2x ) {
	try {
		DicomPDU pv = makeListResponsePDU( dpdv, true, state2x);
		pv.writePDU( stream );
		if( getDebug()) NCaseUI.trace("DicomCacheService","closeFind OUT >>" + pv.toString(), 99);
	} catch( Exception ex ) {
		NCaseUI.trace("DicomCacheService","closeFind: " + ex , 2 );
		}
	}

/**
 *  Find patient/image paths for those that that have match in local storage
 */
protected String[] findLocalSOPInstances( MessageItem ri ) throws DicomException {
	// A null result from uidToDirectory means the UID is missing, and the lookup fails with an
	// exception.
	String studyDir = NCaseUI.uidToDirectory( ri.getUID( "[0x0020][0x000d]" ) );
	if( studyDir == null ) {
		throw new DicomException("DicomCacheService: findLocalSOPInstances null Study UID");
		}

	String seriesDir = NCaseUI.uidToDirectory( ri.getUID( "[0x0020][0x000e]" ) );
	if( seriesDir == null ) {
		throw new DicomException("DicomCacheService: findLocalSOPInstances null Series UID");
		}

	String studyPath = findLocalStudy( studyDir );
	if( studyPath == null ) {
		throw new DicomException("DicomCacheService: findLocalSOPInstances Study not Found");
		}
	String seriesPath = findPath( studyPath , seriesDir , 0 );
	if( seriesPath == null ) {
		throw new DicomException("DicomCacheService: findLocalSOPInstances Series not Found");
		}

	String result[] = null;
	String imageUID = ri.getUID( "[0x0008][0x0018]" );
	String imageLeaf = NCaseUI.uidToFilename( imageUID );
	// With no image UID, every .dcm and .dcm.gz file of the series is returned, in listing order.
	if( imageLeaf == null ) {
		try {
			//no image given: take every image of the series
			File attachDir = new File( seriesPath );
			File allImages[] = attachDir.listFiles();
			Vector v = new Vector();
			for( int z = 0; z < allImages.length; z++ ) {
				if( allImages[ z ].toString().endsWith( ".dcm" )
					|| allImages[ z ].toString().endsWith( ".dcm.gz" ))
					v.addElement( allImages[ z ].toString() );
				}
			result = new String[ v.size() ];
			for( int z = 0; z < v.size(); z++ ) {
				result[z] = (String) v.elementAt( z );
				}
		} catch( Exception ex ) {
			// This includes an unreadable series directory, whose listing comes back null.
			throw new DicomException("DicomCacheService: findLocalSOPInstances List Series:"+ex);
			}
	} else {
		String imagePath = findFilePath( seriesPath , imageLeaf );
		if( imagePath == null ) {
			throw new DicomException("DicomCacheService: findLocalSOPInstances Image not Found");
			}
		result = new String[1];
		result[0] = imagePath;
		}
	return result;
	}

/**
 *  Delete the records that end with the serNo.
 */
protected void deleteAllStudyRecords( String attachInstNo ) {
	String roots[];
	if( studyRoot != null ) {
		roots = new String[1]; //only search specified study cache
		roots[0] = studyRoot;
		}
	else roots = NCaseUI.getLocalStorageRoots();
	for( int t = 0; t < roots.length; t++ ) {
		deleteAllStudyRecords( roots[t] , attachInstNo );
		}
	}

/**
 *  Delete the records underneath the root path that ends with the serNo.
 */
protected void deleteAllStudyRecords( String root , String ending ) {
try{
	File dir = new File( root );
	// Anything that is not a directory, and any exception, ends this branch without an error.
	if( !dir.isDirectory() )return;
	File[] decendants = dir.listFiles();
	for( int q=0; q< decendants.length; q++ ) {
		if( decendants[q].isDirectory()) {
			deleteAllStudyRecords( decendants[q].getPath() , ending );
			}
		else if( decendants[q].getName().equals( "studydb.hd" )) {
			// Once a studydb.hd is found, the rest of that directory's entries are not searched.
			deleteRecordEndingWith( decendants[q].getParentFile() , ending );
			return;
			}
		}
} catch( Exception ex) {}
	}

/**
 *  Find patient/image paths for those that that have match in local storage
 */
protected String findStudyPath( String studyUID ) {
	Connection conn = null;
	PreparedStatement stmt = null;
	PreparedStatement stmt2 = null;
	PreparedStatement stmt3 = null;
	String result = null;

	if( db != null ) {
		try {
			// Credentials come from the settings, with the defaults shown.
			conn = DriverManager.getConnection( db
			, NCaseUI.getString( "DicomService.storageuser" , "admin")
			, NCaseUI.getString( "DicomService.storagepw" , "CHANGE_ME")
			);

			//traverse to image level in hierarchy
			stmt = conn.prepareStatement( "Select * FROM SeriesLevel WHERE StuParent = ?" );
			stmt.setString( 1, studyUID.trim() );
			if( !stmt.execute()) return result;
			ResultSet rs=stmt.getResultSet();
         if( !rs.next()) return result;
			// Only the first series row and its first image row are used to locate the study.
			String uid = rs.getString( "SerInsUID" );
			stmt2 = conn.prepareStatement( "Select * FROM ImageLevel WHERE SerParent = ?" );
			stmt2.setString( 1, uid.trim() );
			ResultSet rs2 = stmt2.getResultSet();
			if( !stmt2.execute()) return result;
	        rs2 = stmt2.getResultSet();
			if( !rs2.next()) return result;
			uid = rs2.getString( "SOPInsUID" );

			//get a path from instance table
			stmt3 = conn.prepareStatement( "Select * FROM InstanceTable WHERE ImageUID = ?" );
			stmt3.setString( 1, uid );
			if( !stmt3.execute()) return result;
	        rs2 = stmt3.getResultSet();
			if( !rs2.next()) {
				NCaseUI.trace("DicomCacheService","findStudyPath failed: no match found", 2 );
				return result;
				}
			String study = rs2.getString( "Path" );
			// The image path is two levels below the study directory.
			study = new File(study).getParent(); //series
			study = new File(study).getParent(); //study
			result = study;
		} catch( Exception ex ) {
			NCaseUI.trace("DicomCacheService","findStudyPath failed: " + ex, 2 );
			}
	} else { //directory-based index
		result = findLocalStudy( studyUID );
		}

	return result;
	}

/**
 *  Finds where in the local cache the study directory is located.
 */
protected String findLocalStudy( String studyLeaf ) {
	String roots[];
	if( studyRoot != null ) {
		roots = new String[1]; //only search specified study cache
		roots[0] = studyRoot;
		}
	else roots = NCaseUI.getLocalStorageRoots();
	String result = null;
	// The first root that holds the study wins. A set studyRoot limits the search to that one
	// root.
	for( int t = 0; t < roots.length; t++ ) {
		result = findLocalStudy( roots[t] , studyLeaf );
		if( result != null ) break;
		}
	return result;
}

/**
 *  Finds where in the local cache the study directory is located.
 */
protected String findLocalStudy( String rootPath , String study ) {
	if( getDebug())NCaseUI.trace("DicomCacheService","findLocalStudy from "+rootPath+" named "+study, 99);
	// A "file:/" prefix is stripped before the directory search.
	rootPath = (rootPath.startsWith( "file:/" )) ? rootPath.substring( 6 ) : rootPath;
	return findPath( rootPath , study );
}

}
