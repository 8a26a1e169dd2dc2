package ncase.dicom;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.StringUtil;

public class DicomCacheService extends DicomService
implements FilenameFilter, DataFileListener {

		//	get distinct IMAGE
	public static String [] EQUAL_FILE_KEYS =
		{
			"[0x0008][0x0018]",
			"[0x0008][0x0008]",
			"[0x0008][0x0023]",
			"[0x0008][0x0033]",
			"[0x0020][0x4000]",
			"[0x0054][0x0400]",
			"[0x0020][0x1041]",
			"[0x0008][0x0060]",
                };

//			SOP Instance UID
//			Image type
//			Content Date
//			Content Time
//			Image Comments
//			Image ID
//			Slice Location
//			Modality

		//	get distinct SERIES within STUDY
	public static String [] EQUAL_SERIES_KEYS =
		{
			"[0x0020][0x000e]",
			"[0x0008][0x0021]",
			"[0x0020][0x0011]",
			"[0x0018][0x0015]",
			"[0x0008][0x103e]",
		};

//			Series Instance UID
//			Series Date
//			Series Number
//			Body Part Examined
//			Series description

		//	get distinct STUDY within PATIENT
	public static String [] EQUAL_STUDY_KEYS =
		{
			"[0x0020][0x000d]",
			"[0x0008][0x0020]",
			"[0x0020][0x0010]",
			"[0x0008][0x1030]",
		};

//			Study Instance UID
//			Study Date
//			Study ID
//			Study Description

		//	get distinct PATIENT
	public static String [] EQUAL_PATIENT_KEYS =
		{
			"[0x0010][0x0020]",
			"[0x0010][0x0010]",
			"[0x0010][0x0030]",
		};

//			Patient ID
//			Patient Name
//			DOB

	public static String [] GENERATE_PATIENT_ID_KEYS =
		{
			"[0x0010][0x0010]",	//	Patient Name
			"[0x0010][0x1020]",	//	Patient Size
			"[0x0010][0x0030]",	//	DOB
			"[0x0010][0x0020]",	//	Patient Id
			"[0x0008][0x0020]",	//	Study Date
			"[0x0008][0x0030]",	//	Study Time
			"[0x0008][0x1010]",	//	Station Name
			"[0x0010][0x1030]",	//	Weight

		};

		//	generated replacement UIDs, keyed by the identifying attributes they replace
    private static Hashtable replacementUIDS = new Hashtable();
    /**
     * These limits and both tables are static, shared by every instance of the service.
     */
    private static long MAX_REPLACEMENT_UID_AGE = 48;	//	hrs
    private static int LOW_REPLACEMENT_USAGE = 1000;	//	entries before ageing out is attempted
    private static int HIGH_REPLACEMENT_USAGE = 5000;	//	entries to trigger usage warning
    private static int VERY_HIGH_REPLACEMENT_USAGE = 20000;//	entries to trigger dump of non study uids
    private static Hashtable replacementUIDTimes = new Hashtable();
    private static long REPLACEMENT_USAGE_CHECK = 60;		//	minutes - how often to check
	private static long lastClearOut = 0;


	/**	Copy contents from a file to a new file.
	* 	compress or decompress according to the file extensions (from to)
	*/
    private File copyDBFile( String src, String dest ) throws IOException {
        File oo = new File(dest);
        boolean opened = false;
        RandomAccessFile access = null;
        // delete is set only when this call creates the destination, so a failed copy removes only
        // a file it made.
        boolean delete = false;
        if( oo.exists() ) {
            try {
                DicomFile dcm = new DicomFile( dest );
                // Check if they really are the same file
                try {
                    DicomFile src_dcm = new DicomFile( src );
                    if ( src_dcm.equals( dcm ) ) {
                        // An existing destination equal to the source is returned without copying.
                        return new File( dest );
                    } else {
                        throw new IOException("File already exists (other IOD): "+dest);
                    }
                } catch ( Exception e ) {
                    throw new IOException("File already exists: "+dest);
                }
            } catch( Exception e ) {
                oo.delete();
                access = new RandomAccessFile( dest, "rw" );
                opened = true;
                delete = true;
            }
        } else {
            oo.getParentFile().mkdirs();
            access = new RandomAccessFile( dest, "rw" );
            opened = true;
            delete = true;
        }

        InputStream is = null;
        OutputStream os = null;

        FileOutputStream dcmos = null;

        try {
            dcmos = new FileOutputStream( oo );

            // Compression follows the extensions. A .gz source alone is unzipped, a .gz
            // destination alone is zipped, and otherwise bytes are copied as they are.
            if( src.endsWith(".gz") && !dest.endsWith(".gz") ) {
                is = new java.util.zip.GZIPInputStream( new FileInputStream( src ) );
                os = ( dcmos );
            } else if( dest.endsWith(".gz") && !src.endsWith(".gz") ) {
                is = new FileInputStream( src );
                os = new java.util.zip.GZIPOutputStream( dcmos );
            } else {
                is = new FileInputStream( src );
                os = ( dcmos );
            }
            byte[] buf = new byte[65536];

            int j = 0;
            while( is.available() > 0 ){
                int i = is.read(buf);
                if( i > 0 ) {
                    os.write(buf, 0, i);
                }
            }
            os.flush();
            os.close();
            // When os is the gzip wrapper, the underlying file stream is closed as well.
            if( os != dcmos ) {
                dcmos.close();
            }
            dcmos = null;

            if( access != null )
                try { access.close(); } catch( Exception e ){}
            access = null;

            if( is != null )
                try { is.close(); } catch( Exception e ){}
            is = null;

            return oo;
        } catch( IOException ioe ) {
            if( is != null )
                try { is.close(); } catch( Exception e ){}
            is = null;

            if( os != null )
                try { os.close(); } catch( Exception e ){}
            os = null;

            if( dcmos != null )
                try { dcmos.close(); } catch( Exception e ){}
            dcmos = null;

            if( access != null )
                try { access.close(); } catch( Exception e ){}
            access = null;

            if( delete )
                try{ oo.delete(); } catch( Exception e ){}

            throw ioe;
        }
    }

    /**
     * Returns false only if f itself could not be deleted; every later cleanup failure still
     * returns true. Example: "1.2.3.dcm.gz" loses 7 characters to give the record name "1.2.3".
     */
    private boolean deleteFile( File f ) {
        String name = "";
        File dir = f.getParentFile();
        if( f.delete() ) {
            name = f.getName();
        } else {
            return false;
        }
        if( name.endsWith(".dcm.gz") )
            name = name.substring( 0, name.length()-7 );

        else if( name.endsWith(".dcm") )
            name = name.substring( 0, name.length()-4 );
		
		try {
            for( int i = 0; i < 2; i++ ) {
                File[] files = dir.listFiles();
                if( files != null ) {
                    for( int j = 0; j < files.length; j++ ) {
                        // Anything other than a plain .hd file means the directory is still in
                        // use, so only its index record for name is removed.
                        if( files[j].isDirectory() || !(files[j].getName().endsWith(".hd"))) {
                            deleteRecordEndingWith( dir, name );
                            return true;
                        }
                    }
                }
                // A directory holding only .hd files is deleted along with them. The walk then
                // moves up one level and removes the directory's own record from its parent, at
                // most two levels up.
                if( !deleteDir( dir ) )
                    return true;

                name = dir.getName();
                dir = dir.getParentFile();
            }
            return true;
        } catch( Exception e ) {
            // the file itself is gone; cleanup failures are ignored
            return true;
        }
    }

    private boolean editDir( File dir ) throws IOException {
        return editDir( dir, false );
    }

    /**
     * Deletes only directories. dir.delete fails if any file remains, and false is returned then.
     */
    private boolean editDir( File dir, boolean all ) throws IOException {
        File[] files = dir.listFiles();
        if( files != null ) {
            for( int i = 0; i < files.length; i++ ) {
                if( files[i].isDirectory() ) {
                    if( all == false ) {
                        return false;
                    } else if( editDir( files[i], all ) == false ) {
                        return false;
                    }
                }
            }
        }
        boolean ok = dir.delete();
        return ok;
    }

    private boolean deleteDir( File dir ) throws IOException {
        return deleteDir( dir, false );
    }

    /**
     * Files are deleted before the directory. With all false, any subdirectory stops the walk and
     * returns false, possibly after some files are already gone.
     */
    private boolean deleteDir( File dir, boolean all ) throws IOException {
        File[] files = dir.listFiles();
        if( files != null ) {
            for( int i = 0; i < files.length; i++ ) {
                if( files[i].isDirectory() ) {
                    if( all == false ) {
                        return false;
                    } else if( deleteDir( files[i], all ) == false ) {
                        return false;
                    }
                } else if( files[i].delete() == false ) {
                    return false;
                }
            }
        }
        boolean ok = dir.delete();
        return ok;
    }

	private int checkLocationOk( String path, MessageItem msg ) {
		return checkLocationOk( path, msg, false );
	}

    /**
     * Result codes: -1 an equivalent file already exists at path; 1 path holds an unreadable file,
     * or one of the same series but a different image; 2 same study but different series; 3
     * different study or patient; 0 nothing at path and the directory is absent, empty or
     * unreadable, or its first .dcm file matches on study and series.
     */
    private int checkLocationOk( String path, MessageItem msg, boolean verbose ) {
        File file = new File(path);
        if( file.exists() ) {
            DicomFile dcm = null;
            try { dcm = new DicomFile( path ); }
            catch( Exception e ) {
                NCaseUI.trace( "DicomCacheService", "checkLocationOk: Unreadable file: "+path, 3 );
                return 1;
            }
            if( equivalentFiles( dcm, msg, verbose )) 
				return -1;
            else {
				if( !equivalentStudy( dcm, msg, verbose )) {
					return 3;
				}
				if( !equivalentSeries( dcm, msg, verbose ))
					return 2;
				return 1;	//	when checking studies for a particular file we might have the wrong file.
			}
        }
        try {
            File dir = file.getParentFile();
            if( !dir.exists() ) {
                return 0;
            }
			File[] files = dir.listFiles();
			DicomFile dcm = null;
			if( files != null ) {
				// Only the first .dcm or .dcm.gz file found decides the result, and File.listFiles
				// gives no fixed order.
				for( int i = 0; i < files.length; i++ ) {
					String f2 = files[i].toString();
					if( f2.endsWith(".dcm") || f2.endsWith(".dcm.gz")) {
						if( !files[i].isDirectory() ) {
							dcm = new DicomFile( f2 );
							if( !equivalentStudy( dcm, msg, verbose ))
								return 3;
							if( !equivalentSeries( dcm, msg, verbose ))
								return 2;
							return 0;
						} else {
							NCaseUI.trace( "DicomCacheService", "checkLocationOk Found .dcm directory! ="+files[i], 3 );
							// A directory with a .dcm name is removed, but only if it holds no
							// subdirectories.
							deleteDir( files[i] );
						}
					}
				}
			}
            return 0;
        } catch( Exception e ) {
            NCaseUI.trace( "DicomCacheService", "checkLocationOk ["+file+"]:"+e, 3 );
        }
        return 0;
    }

    private boolean equivalentFiles( DicomFile parent, MessageItem child, boolean verbose ) {
        if( !checkEqual( parent, child, EQUAL_FILE_KEYS, verbose )) return false;
        if( !equivalentSeries( parent, child, verbose )) return false;

        return true;
    }
	/**
	 * Absent attributes read as "" and values are trimmed. A tag missing on both sides, or
	 * differing only in surrounding spaces, counts as equal.
	 */
	private boolean checkEqual( DicomFile parent, MessageItem child, String[] keys, boolean verbose ) {
		for( int i = 0; i < keys.length; i++ ) {
			String parent_val = parent.getString( keys[i], "" ).trim();
			String child_val = child.getString( keys[i], "" ).trim();
			if( !parent_val.equals( child_val )) {
				if( verbose == true )
					System.out.println("DicomCacheService checkEqual NO<"+keys[i]+"> "+parent_val+" is "+child_val+" @"+parent.path );
				return false;
			}
		}
		return true;
	}

	//	Double check file attributes (series, study, patient)
    private boolean equivalentSeries( DicomFile parent, MessageItem child, boolean verbose ) {
		// Checks cascade upward: file keys imply series, series implies study, study implies
		// patient.
		if( !checkEqual( parent, child, EQUAL_SERIES_KEYS, verbose )) return false;
        if( !equivalentStudy( parent, child, verbose )) return false;
        return true;
    }

    private boolean equivalentStudy( DicomFile parent, MessageItem child, boolean verbose ) {
		if( !checkEqual( parent, child, EQUAL_STUDY_KEYS, verbose )) return false;
        if( !equivalentPatient( parent, child, verbose )) return false;
        return true;
    }

    private boolean equivalentPatient( DicomFile parent, MessageItem child, boolean verbose ) {
		if( !checkEqual( parent, child, EQUAL_PATIENT_KEYS, verbose )) return false;
        return true;
    }

    /**
     * Uses the first index present among studydb.hd, seriesdb.hd and imagedb.hd, in that order,
     * and removes only the key exactly equal to the trimmed name.
     */
    private boolean deleteRecordEndingWith( File dir, String end ) {
        Hdr hdr;
        File file = new File( dir, "studydb.hd" );
        if( file.exists() ) {
            System.out.println("DicomCacheService delete study rec="+end);
		} else {
            file = new File( dir, "seriesdb.hd" );
            if( file.exists() ) {
                System.out.println("DicomCacheService delete series rec="+end);
            } else {
                file = new File( dir, "imagedb.hd" );
                if( file.exists() ) {
                    System.out.println("DicomCacheService delete image rec="+end);
                } else {
                    System.out.println("DicomCacheService: No db found in "+dir);
                    return false;
                }
            }
        }

        try {
            hdr = new Hdr( file.getPath() );
            if( hdr.containsKey( end.trim() )) {
                hdr.remove( end.trim() );
                hdr.flush();
                return true;
            } else {
                return false;
            }
        } catch( Exception e ) {
            System.out.println("DicomCacheService: db update error for "+file+" => "+e );
            return false;
        }
    }

	/**
	 * Each run of backslashes between tokens becomes exactly two, e.g. a\b -> a\\b and a\\\b ->
	 * a\\b. A leading run becomes one pair and trailing backslashes are dropped. An empty string,
	 * or one of only backslashes, returns null.
	 */
	private String escapeBackslashes( String src ) {
		String dest = null;
		try {
			StringTokenizer st = new StringTokenizer( src, "\\" );
			dest = st.nextToken();
			while( st.hasMoreTokens() ) {
				dest = dest + "\\\\" + st.nextToken();
			}
			if( src.startsWith("\\")) {
				dest = "\\\\" + dest;
			}
		} catch( Exception e ){}
		return dest;
	}
 
	private String getSQLString( MessageItem msg, String key ) {
		String string = msg.getString( key, "" ).trim();
		return getSQLString( string );
	}

	private String getSQLString( String value ) {
		return StringUtil.getEscString( value );
	}
    public String toString() {
        return "DicomCacheService["+serviceUID+"]";
    }

    protected String escapeAllUnicode( String string ) {
		return escapeAllUnicode( string, false );
	}
	/**
	 * Characters below 32 or from 127 up are replaced with NCaseUI.toUnicode output, prefixed by a
	 * backslash when backslash is true. Printable ASCII passes unchanged.
	 */
	protected String escapeAllUnicode( String string, boolean backslash ) {
        String u = "";
        String s;
        int i;
        for( int j = 0; j < string.length(); j++ ) {
            s = string.substring(j, j+1);
            i = ((int)string.charAt(j))&0xFFFF;
            if( i < 32 || i >= 127 ) {
				if( backslash == true )
		            u = u+"\\"+NCaseUI.toUnicode( s );
				else
					u = u+NCaseUI.toUnicode( s );
            } else {
                u = u+s;
            }
        }
        return u;
    }

	//	type: 1 image, 2 series, 3 study, 4 patient
	private String getNewUIDFor( MessageItem msg, int type ) {
		// The same identifying attributes map to the same replacement for as long as the entry
		// survives ageing. Each key also holds every enclosing level, so an identical image under
		// a different study gets a different UID. A type outside 1-4 leaves key null and returns a
		// fresh UID that is not remembered.
		String replacementUID = DicomDict.uniqueInstanceID( msg );
		Object oldUID;
		String key = null;
		switch( type ) {
		case 1:
			key = "IMAGE<"+appendKeys( msg, EQUAL_FILE_KEYS )+","+appendKeys( msg, EQUAL_SERIES_KEYS )+","+appendKeys( msg, EQUAL_STUDY_KEYS )+","+appendKeys( msg, EQUAL_PATIENT_KEYS )+">";
			break;
		case 2:
			key = "SERIES<"+appendKeys( msg, EQUAL_SERIES_KEYS )+","+appendKeys( msg, EQUAL_STUDY_KEYS )+","+appendKeys( msg, EQUAL_PATIENT_KEYS )+">";
			break;
		case 3:
			key = "STUDY<"+appendKeys( msg, EQUAL_STUDY_KEYS )+","+appendKeys( msg, EQUAL_PATIENT_KEYS )+">";
			break;
		case 4:
			key = "PATIENT<"+appendKeys( msg, GENERATE_PATIENT_ID_KEYS )+">";
			replacementUID = DicomDict.uniquePatientID( msg );
			break;
		}
		if( key != null ) {
			oldUID = replacementUIDS.get( key );
			if( oldUID != null ) {
				replacementUID = (String)oldUID;
			} else {
				// Ageing is attempted only when a new entry is about to be added, never on a hit.
				ageOutReplacementUIDs();
				replacementUIDS.put( key, replacementUID );
				replacementUIDTimes.put( key, new Long(System.currentTimeMillis()) );
			}
		}
		return replacementUID;
	}
	/**
	 * Values are trimmed and joined with commas, and a missing tag leaves an empty slot, e.g.
	 * "A,,B".
	 */
	private String appendKeys( MessageItem msg, String[] keys ) {
		String id = "";
		for( int i = 0; i < keys.length; i++ ) {
			if( i > 0 )
				id = id+",";
			id = id+msg.getString( keys[i], "" ).trim();
		}
		return id;
	}

	/**
	 * Runs only when the table holds at least LOW_REPLACEMENT_USAGE entries, and at most once per
	 * REPLACEMENT_USAGE_CHECK minutes. lastClearOut starts at 0, so the first call past the size
	 * threshold always proceeds.
	 */
	private void ageOutReplacementUIDs() {
		int hashSize = replacementUIDTimes.size();
		if( hashSize < LOW_REPLACEMENT_USAGE )
			return;
		
		long tt = System.currentTimeMillis();
		// 60 minutes * 60 * 1000 = 3,600,000 ms between clear-outs.
		if( ((tt-lastClearOut)) < (REPLACEMENT_USAGE_CHECK*60*1000) )
			return;
		
		lastClearOut = tt;
		
		// Keys and ages come from two enumerations advanced together, one element each per pass,
		// so each age must belong to the key read with it.
		Enumeration content = replacementUIDTimes.keys();
		Enumeration ages = replacementUIDTimes.elements();
		
		String nextKey;
		while( content.hasMoreElements() ) {
			nextKey = (String)content.nextElement();
			Long age = (Long)ages.nextElement();
			// 48 hrs * 60 * 60 * 1000 = 172,800,000 ms. Older entries are dropped from both tables
			// so the two stay in step.
			if( (tt - age.longValue()) > (MAX_REPLACEMENT_UID_AGE*60*60*1000) ) {
				replacementUIDS.remove( nextKey );
				replacementUIDTimes.remove( nextKey );
			} else {
				continue;
			}
		}
		
		hashSize = replacementUIDTimes.size();
		
		if( hashSize > HIGH_REPLACEMENT_USAGE ) {
			NCaseUI.trace( "DicomCacheService", "ageOutReplacementUIDS:heavy usage = "+hashSize, 3 );
			// Above VERY_HIGH_REPLACEMENT_USAGE every entry except study ones is discarded. Later
			// image, series and patient lookups then get freshly generated values instead of the
			// earlier ones.
			if( hashSize > VERY_HIGH_REPLACEMENT_USAGE ) {
				NCaseUI.trace( "DicomCacheService", "ageOutReplacementUIDS:very heavy usage = "+hashSize+" Forced to dump non study uids", 2 );
				content = replacementUIDTimes.keys();
				while( content.hasMoreElements() ) {
					nextKey = (String)content.nextElement();
					if( !nextKey.startsWith("STUDY<") ) {
						replacementUIDS.remove( nextKey );
						replacementUIDTimes.remove( nextKey );
					}
				}
				hashSize = replacementUIDTimes.size();
				NCaseUI.trace( "DicomCacheService", "ageOutReplacementUIDS:dump to = "+hashSize, 2 );
			}
		}
	}

    /**
     * With trustAccessionNum, a freshly generated ID always overwrites any earlier mapping for the
     * same attributes. Otherwise an existing one is reused.
     */
    private String getUniquePatientID( MessageItem msg, boolean trustAccessionNum ) {
		if( trustAccessionNum == true ) {
			String replacementUID = DicomDict.uniquePatientID( msg );
			String key = "PATIENT<"+appendKeys( msg, GENERATE_PATIENT_ID_KEYS )+">";
			replacementUIDS.put( key, replacementUID );
			replacementUIDTimes.put( key, new Long(System.currentTimeMillis()) );
			return replacementUID;
		} else {
			return getNewUIDFor( msg, 4 );
		}
	}

    /**
     * Returns null when no patient ID has been allocated for these attributes.
     */
    private Object getAllocatedPatID( MessageItem msg ) {
		String key = "PATIENT<"+appendKeys( msg, GENERATE_PATIENT_ID_KEYS )+">";
		return replacementUIDS.get( key );
	}

	public void dataUpdate( DataFileEvent evt ) {
		if( evt.data instanceof DicomMessage ) {
			try {
				DicomMessage pdu;

				// Both branches split totalImages into two counts that add up to it. With 10
				// images and imagen 3, event 12 passes 8 and 2, and event 14 passes 7 and 3.
				if( evt.eventId == 12 ) {
					pdu = (DicomMessage)evt.data;
					sendEditResponsePDU( pdu, false, (evt.totalImages-evt.imagen+1), 
							evt.imagen-1 );
				}
				else if( evt.eventId == 14 ) {
					pdu = (DicomMessage)evt.data;
					sendEditResponsePDU( pdu, false, (evt.totalImages-evt.imagen), 
							evt.imagen );
				}
			} catch( Exception e ) {
				// A failure to notify is only traced; the update is not retried.
				NCaseUI.trace( "DicomCacheService", "DICOM Edit Client is not getting updates:"+e, 3 );
			}
		}
	}

	private class DbReport {
		public String path;
		public boolean compressed;
		public boolean uncompressed;
		public boolean pathExtended;
		public boolean copied;
		public boolean existed, recover, indexingFailed;
		public int errors, conflicts, duplicates, missing, allocatedPIDs, allocatedUIDs;

		public int newFiles, newPatients, newStudies, newSeries, newImages, newInstances;
		public int updateFiles, updatePatients, updateStudies, updateSeries, updateImages, updateInstances;
		public int deletedFiles, deletedPatients, deletedStudies, deletedSeries, deletedImages, deletedInstances;

		public double startSize, size;
		public DbReport(){}
	}



}
