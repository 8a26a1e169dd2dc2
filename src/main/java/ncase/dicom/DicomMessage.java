package ncase.dicom;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/** 
 * A general Dicom Command Message implementation.
 *
 * Data and Command MessageItems are handled.
 * @see MessageItem
 * @see DicomPDU
 *
 * Dicom message commands are decoded to allow a parsers to be developed
 * for each sort of message.
 * <BR>
 * The message has an association (a DicomPDU).
 *
 */

public class DicomMessage {
    
    /** 
     * Dicom commands are long fields (32 bits) but the top word
     * is always zero - so the commands are expressed as words here.
     */

    // SCU commands
    public static final int C_STORE_RQ   = 0x0001; 
    public static final int C_ECHO_RQ    = 0x0030; 
    public static final int C_GET_RQ     = 0x0010;
    public static final int N_GET_RP     = 0x8110;
    public static final int C_FIND_RQ    = 0x0020;
    public static final int C_MOVE_RQ    = 0x0021;
    public static final int N_REPORT_RQ  = 0x0100;
    public static final int N_GET_RQ     = 0x0110;  
    public static final int N_ACTION_RQ  = 0x0130;
    public static final int N_CREATE_RQ  = 0x0140;
    public static final int N_DELETE_RQ  = 0x0150;
    public static final int N_SET_RQ     = 0x0120;

    // SCP commands
    public static final int C_STORE_RP   = 0x8001; 
    public static final int C_ECHO_RP    = 0x8030; 
    public static final int C_FIND_RP    = 0x8020;
    public static final int C_MOVE_RP    = 0x8021;
    public static final int C_GET_RP     = 0x8010;
    public static final int N_REPORT_RP  = 0x8100;
    public static final int N_ACTION_RP  = 0x8130;
    public static final int N_CREATE_RP  = 0x8140;
    public static final int N_DELETE_RP  = 0x8150;
    public static final int N_SET_RP     = 0x8120;

    public static final int C_CANCEL_RQ  = 0x0fff;

    private DicomPDU association;

    private MessageItem command;
    private MessageItem data;

    // partialMessage is a partial up to the moment DicomMessage made from the fragments 
    private MessageItem partialMessage;
    private int presentationId;
    private boolean presentationIdValid;      // has the presentation ID been set explicitly
    private byte[] datastream, commandstream;
    private boolean debug;
    private boolean commandComplete, dataComplete;
    /**
     * Raw PDVs still waiting to be joined, each with its control byte first.
     */
    private Vector fragments;

    public DicomMessage(DicomPDU associate, boolean debug){
        this.presentationIdValid = false;
        this.association = associate;
        this.debug = debug;
    }

    public DicomMessage(DicomPDU associate){
        this(associate, false);
    }

    /**
     * Expands a MessageItems contents into binary selfcontained message
     * item
     */

    public DicomMessage(
        DicomPDU association, MessageItem command, MessageItem data
        ){
        this.presentationIdValid = false;
        this.association = association;
        this.command = command;
        this.commandComplete = true;
        // Serialisation errors are swallowed. A null item leaves its stream null, and
        // getDataStream then throws.
        try{
            commandstream = new byte[ command.size()];
            command.write( commandstream, 0);
        } catch( Exception e){}

        this.data = data;
        this.dataComplete = true;
        try{
            datastream= new byte[ data.size()];
            data.write( datastream, 0);
        } catch( Exception e){}
    }

    /**
     * The association and any presentation ID override are kept, so the object can take the next
     * message on the same association.
     */
    public void clearSOP(){
        this.command = null;
        this.data = null;
        this.commandstream = null;
        this.datastream = null;
        this.commandComplete = false;
        this.dataComplete = false;
        this.fragments = null;
        this.partialMessage = null;
    }

    public void appendDataStream( RandomAccessFile fs) throws IOException{
        
        // Only a decoded or supplied data item can be written.
        if( data == null){
            throw new IOException( "DicomMessage: appendDataStream: null");
        }
        data.appendToFile( fs);
    }

    public byte[] getDataStream() throws IOException{
        // A data item given to the constructor is serialised once here and the bytes are kept.
        if( datastream == null && data != null){
            datastream = new byte[data.size()];
            data.write( datastream, 0);
        } else if( fragments != null){
            NCaseUI.trace( "DicomMessage", "getDataStream incomplete read", 3); 
            try{
                // Pending fragments are joined as if complete. The result becomes the old stream,
                // so a later final join puts further PDVs after these bytes.
                datastream = joinPDVS( datastream, null, true);
            } catch( Exception e){
                throw new IOException("DicomMessage.getDataStream: "+e);
            }
        }
        if( datastream == null){
            throw new IOException( "DicomMessage.getDataStream: null stream");
        }
        return datastream;
    }


    public MessageItem getObjectMessage(){
        return data;
    }

    public MessageItem getServiceMessage(){
        return command;
    }

    public String getAbstractSyntax(){
        if( association == null){ return null;}
        return association.getAbstractSyntax();
    }

    public String getCalledAE(){
        if( association == null){ return null;}
        return association.getCalledAE();
    }

    public String getCallingAE(){
        if( association == null){ return null;}
        return association.getCallingAE();
    }

    public int getMaxPDU(){
        // Without an association the limit defaults to 64*1024 = 65536 bytes.
        if( association == null){ return 64*1024;}
        return association.getMaxPDU();
    }

    public String getImplementation(){
        if ( association == null){ return null;}
        return association.getImplementation();
    }

    public String getServerVersion(){
        if ( association == null){ return null;}
        return association.getServerVersion();
    }

    public DicomPDU getAssociationPDU(){
        return association;
    }

    /**
     * Set the presentation ID of this message, overriding the one of the association
     */
    public void setPresentationId( int id){ 
        this.presentationIdValid = true;
        this.presentationId = id;
    }

    public int getPresentationId(){
        if ( presentationIdValid){ return presentationId;}
        // An explicitly set ID wins; without an association -1 is returned.
        if( association == null){ return -1;}
        return association.getPresentationId();
    }

    /**
     * Return the presentation ID corresponding to an SOPClassUID
     */
    public int getPresentationId( String sopClassID){     
        // Without an association the SOP class is ignored and the message's own ID is used.
        if( association == null){ 
            return getPresentationId();
        }
        return association.getPresentationId( sopClassID);
    }

    /**
     * Add PDV commands/data onto the data stream from a packet.
     * A null list is ignored.
     */

    public void addPDVs( Vector pdvs) throws DicomException{

        if( pdvs == null){ 
            if( debug){ System.out.println( "DicomMessage.addPDVs null list");} 
            return;
        }

        // A failure names the index of the PDV, and the PDVs before it stay applied.
        for( int i=0; i < pdvs.size(); i++){
            try{
                decodePDV( (byte[]) pdvs.elementAt(i));
            } catch( Exception e){
                throw new DicomException("DicomMessage.addPDVs - decode "+i+">>"+e);
            }
        }
    }

    /**
     * Shows debug of command fields
     */

    public void showCommand(){

        // Each field is printed on its own, so a missing one is skipped silently.
        try{
            System.out.println("\tAffected SOPClassUID = "+new String( command.getValue( "[0x0000][0x0002]")));
        } catch( Exception e){}
        try{
            System.out.println("\tRequested SOPClassUID = "+new String( command.getValue( "[0x0000][0x0003]")));
        } catch( Exception e){}

        try{
            System.out.println("\tAffected SOPInstanceUID = "+new String( command.getValue( "[0x0000][0x1000]")));
        } catch( Exception e){}
        try{
            System.out.println("\tRequested SOPInstanceUID = "+new String( command.getValue( "[0x0000][0x1001]")));
        } catch( Exception e){}

        try{
            System.out.println("\tDIMSE_Command = 0x"+Integer.toHexString( command.getShort( "[0x0000][0x0100]")));
        } catch( Exception e){}
        try{
            System.out.println("\tmessageID = 0x"+Integer.toHexString( command.getShort( "[0x0000][0x0110]")));
        } catch( Exception e){}
    }

    public boolean completeSOP(){
        // This is also true when the command says no data set follows.
        return ( dataComplete && commandComplete);
    }

    // a message can be composed of fragments of PDVS from many PDU packets...........................
    private void decodePDV( byte[] pdv) throws DicomException{
        int command;
        byte controlChar;

        // In the control byte, 0x01 set marks a command PDV and clear marks data; 0x02 set marks
        // the last fragment of that stream.
        controlChar = pdv[0];

        if( (controlChar & 0x03) == 0x03){
            // Command + last packet
            commandstream = joinPDVS( commandstream, pdv, true);
            // The command is parsed without consulting the negotiated transfer syntax.
            this.command = new MessageItem( commandstream, 0, debug);
            this.commandComplete = true;

            command = this.command.getCommandField();
            // A Command Data Set Type of 0x0101 means no data set follows, so the message is
            // complete as soon as the command is.
            int attached = this.command.getShort( "[0x0000][0x0800]");
            if( attached == 0x0101){
                this.dataComplete = true;
            }
            if( debug){
                System.out.println( "SOP CMD = 0x"+Integer.toHexString(command)+" Attached = 0x"+Integer.toHexString( attached));
            }
        } else if((controlChar & 0x01) != 0){
            // Command
            this.commandComplete = false;
            // The command is not rebuilt until its last fragment arrives.
            commandstream = joinPDVS( commandstream, pdv, false);
        } else if ((controlChar & 0x02) != 0){
            // Data + last
            datastream = joinPDVS( datastream, pdv, true);

            // if we know the syntax set the flags to parse the message correctly
            boolean explicitVR = false;
            boolean bigEndian = false;
            if( association != null){

                // A presentation ID set on this message overrides the association's when choosing
                // the syntax.
                String  syntax = association.getTransferSyntax( this.getPresentationId());
                if( debug){
                    NCaseUI.trace( "DicomMessage", "decodePDV - Syntax = "+syntax, 99);
                }
                // Only the explicit VR little and big endian syntaxes change the flags; any other
                // syntax is parsed with both flags false.
                if( "1.2.840.10008.1.2.1".equals(syntax)){
                    explicitVR = true;
                    NCaseUI.trace( "DicomMessage", "decodePDV - Received Explicit VR", 3);
                } else if( "1.2.840.10008.1.2.2".equals(syntax)){
                    explicitVR = true;
                    bigEndian = true;
                    NCaseUI.trace( "DicomMessage", "decodePDV - Received Big Endian Explicit VR", 3);
                }
            }
            try{
                data = new MessageItem( datastream, 0, explicitVR, bigEndian, debug);
            } catch( ArrayIndexOutOfBoundsException e){
                if( debug){
                    NCaseUI.trace( "DicomMessage", "decodePDV - Message is Corrupt "+datastream.length, 99);
                }
                throw new DicomException( "DicomMessage: create MessageItem:"+e);
            }
            this.dataComplete = true;
        } else {
            // Data fragment
            int pdu = 0;
            if( fragments != null){
                pdu = fragments.size();
            }
            int pdv1 =0;
            if( datastream != null){
                pdv1 = datastream.length;
            }
            this.dataComplete = false;
            // Data stays incomplete here, so the find methods take the partial decode path.
            datastream = joinPDVS( datastream, pdv, false);
        }
    }

    /**
     * A lightweight parse - return the first string field that matches the coordinate
     *
     * If the message has no outstanding PDUs pending - return the full message decoded 
     * (must be received completely before calling this call). Otherwise a partial
     * message tries to find (and sometimes fails on) the requested coordinate.
     */
    public String findObjectString( String coordinate, int maxPDUs){

        // With data complete the decoded item is used directly; partial decoding is tried only
        // once the command has fully arrived.
        if( dataComplete){
            return data == null ? null : data.getString( coordinate);
        }
        if( !commandComplete){ return null;}

        MessageItem deciphered = getPartialMessage( maxPDUs);

        if( deciphered != null){
            return deciphered.getString( coordinate);
        } else {
            return null;
        }
    }

    /** 
     * A lightweight parse - return the first numeric (short) field that matches the coordinate.
     * Look for messages similiar to the above.
     */
    public int findObjectShort( String coordinate, int maxPDUs){

        if( dataComplete){
            return data == null ? 0 : data.getShort( coordinate);
        }
        // 0 stands both for a missing field and for a message that has not arrived far enough.
        if( !commandComplete){ return 0;}
        MessageItem deciphered = getPartialMessage( maxPDUs);

        if( deciphered != null){
            return deciphered.getShort( coordinate);
        } else {
            return 0;
        }
    }

    /** 
     * Return the MessageItem equivalent of the data component as far as this message
     * has currently arrived
     *
     * @param maxPDUs is the minimum number of bytes of the fragments to decode; if
     * nothing is decoded null is returned.
     */

    public MessageItem getPartialMessage( int maxPDUs){

        // Once cached, the same partial decode is returned whatever maxPDUs a later call asks for;
        // clearSOP drops it.
        if( this.partialMessage != null){
            return partialMessage;
        }

        // join the first part of the PDUs 
        int total = 0;
        try{
            // maxPDUs is a byte count. Fragments are added until their payload reaches it, or the
            // list runs out and the loop ends by exception. Example: maxPDUs 1000 with two
            // 600-byte fragments gives 599 + 599 = 1198.
            for( int i=0; total<maxPDUs; i++){
                total += ((byte[]) this.fragments.elementAt( i)).length - 1;
            }
        } catch( Exception e){}

        // No fragments, or a null list, leaves nothing to decode.
        if( total == 0){
            return null;
        }
        byte[] datastream = new byte[ total];
        try{
            for( int index=0, i=0; index < total; i++){
                byte[] pdv = (byte[]) fragments.elementAt( i);
                System.arraycopy( pdv, 1, datastream, index, pdv.length-1);
                index += pdv.length-1;
            }
        } catch( Exception e){}


        MessageItem deciphered = new MessageItem();
        deciphered.setIsPartial( true);

        boolean explicitVR = false;
        boolean bigEndian = false;
        if( association != null){

            String  syntax = association.getTransferSyntax( this.getPresentationId());

            if( "1.2.840.10008.1.2.1".equals(syntax)){
                explicitVR = true;
            } else if( "1.2.840.10008.1.2.2".equals(syntax)){
                explicitVR = true;
                bigEndian = true;
            }
        }
        // Decode errors are ignored, so the result may hold only the fields read before the
        // failure.
        try{
            deciphered.init( datastream, 0, explicitVR, bigEndian, debug);
        } catch( Exception e){}

        // only keep the decoded message for later calls if it covers the requested size
        if( total >= maxPDUs){
            this.partialMessage = deciphered;
        }

        return deciphered;
    }

    // this is the one for the combiner........................................
    private byte[] joinPDVS( byte[] oldPDV, byte[] newPDV, boolean isComplete) throws DicomException{

        // All PDVs wait in one fragment list until a last PDV arrives. The list serves both
        // command and data, so it holds whichever stream is still open.
        if( this.fragments == null){
            this.fragments = new Vector();
        }
        if( newPDV != null){
            this.fragments.addElement( newPDV);
        }

        // Until the last PDV arrives, the old stream is returned unchanged and the new PDV only
        // waits in the list.
        if( !isComplete){
            return oldPDV;
        }
        // only the presentation control character is removed from each fragment

        int newTotal = partialSize();
        int oldSize = 0;
        if( oldPDV != null){
            oldSize = oldPDV.length;
        }
        newTotal += oldSize;
        byte[] rc = new byte[newTotal];
        int fillStart=0;

        if( oldPDV != null){
            System.arraycopy( oldPDV, 0, rc, fillStart, oldPDV.length);
            fillStart += oldPDV.length;
        }
        try{
            for( int i=0; i < fragments.size(); i++){
                byte[] next = (byte[]) fragments.elementAt(i);
                // A one-byte fragment carries only the control byte and adds nothing.
                if( next.length < 2){
                    continue;
                }
                System.arraycopy( next, 1, rc, fillStart, next.length - 1);
                fillStart += next.length - 1;
            }
        } catch( Exception e){
            throw new DicomException("DicomMessage.joinPDVS @ "+fillStart+"/"+newTotal+" :"+e);
        }
        // Clearing the list lets the next stream start with no fragments left over.
        fragments = null;
        return rc;
    }

    /**
     * Get the partial size of the PDUs to date
     */
    public int partialSize(){

        int total = 0;
        try{
            // The loop ends only by exception at the end of the list, and a null list gives 0.
            // Each fragment counts its length minus the control byte.
            for( int i=0;;){
                total += ((byte[]) fragments.elementAt( i++)).length - 1;
            }
        } catch( Exception e){
        }
        return total;
    }

    // appends a single PDV without its control character onto an existing stream
    private byte[] joinPDVS( byte[] oldPDV, byte[] newPDV) throws DicomException{

        // Example: a 10-byte stream and a 5-byte PDV give 14 bytes. A null new PDV is reported as
        // a DicomException.
        int newTotal;
        byte rc[] = null;
        try{
            if( oldPDV == null){
                rc = new byte[newPDV.length-1];
                System.arraycopy( newPDV, 1, rc, 0, newPDV.length-1);
            } else {
                rc = new byte[oldPDV.length + newPDV.length - 1];
                System.arraycopy( oldPDV, 0, rc, 0, oldPDV.length);
                System.arraycopy( newPDV, 1, rc, oldPDV.length, newPDV.length - 1);
            }
        } catch( Exception e){
            throw new DicomException("DicomMessage: Unfragment failed");
        }
        return rc;
    }

    public int size(){
        int rc = 0;
        if( data != null){
            rc += data.size();
        }
        if( command != null){
            rc += command.size();
        }
        // Counts the decoded items plus payload bytes still waiting as fragments.
        return rc + this.partialSize();
    }
}
