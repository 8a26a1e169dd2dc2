/*
 * Holds the settings for sending data by SMTP: server, credentials, timeout, authentication type,
 * ESMTP flag, sender and recipients, plus quality, ratio, transfer type, chunking and ageing
 * values. Fields start with their declared defaults, init replaces most of them from configuration
 * keys, and the getters and setters read or change them afterwards. The three ageing fields are
 * not read by init, so they change only through their setters.
 */
package ncase.util;

import ncase.pop.Utilities;

public class EmailDataDestination
{
    private String 	ae;
    private String              mUser;
    private String              mPassword;
    private String              mHost;
    private int                 mPort                               = 25;
    /**
     * 180000 stays in effect when the configuration has no timeout key.
     */
    private int                 mTimeOut                            = 180000;
    
    private String              mAuthType                           = "";
    
    private boolean             esmtp                               = false;
    
    private String[]            mTo;
    
    private String              mFrom                               = "sender@mailhost.example";
    private double              quality                             = 1.0;
    private double              ratio                               = 0.0;
    
    /**
     * -1 is kept when the configuration has no transfertype key.
     */
    private int                 transferType                        = -1;
    private boolean             chunk                               = true;
    private int                 chunksize                           = 512;
    
    private boolean             autoAge                             = true;
    private int                 ageUnits                            = 0;
    private double              maxAge                              = 7.0;   
    
    public String getUrlString()
    {
        return "smtp://" + ae + "/";
    }
    
    /**
     * Keys are the prefix plus a field name: init("mail", 2) reads mail[2].host, while a negative
     * id reads mail.host. ae, user, password, host and to are read without a fallback, so they
     * take whatever the configuration returns for a missing key. The other settings pass the
     * current field as the default, so a value set earlier survives a missing key.
     */
    public void init(String remote, int id)
    {
        String configPrefix = remote;
        if (id >= 0)
            configPrefix +=  "[" + id + "]";
        
        ae = NCaseUI.getString(configPrefix + ".ae");
        mUser = NCaseUI.getString(configPrefix + ".user");
        mPassword = NCaseUI.getString(configPrefix + ".password");
        mHost = NCaseUI.getString(configPrefix + ".host");
        mPort = NCaseUI.getInteger(configPrefix + ".port", mPort);
        mTimeOut = NCaseUI.getInteger(configPrefix + ".timeout", mTimeOut);
        mAuthType = NCaseUI.getString(configPrefix + ".authtype", mAuthType);
        esmtp = NCaseUI.getBoolean(configPrefix + ".esmtp", esmtp);
        
        // Recipients come from one configuration string separated by semicolons.
        mTo = Utilities.splitDelimitedString(NCaseUI.getString(configPrefix + ".to"), ";");
        
        mFrom = NCaseUI.getString(configPrefix + ".from", mFrom);
        
        quality = NCaseUI.getDouble(configPrefix + ".quality", quality);
        ratio = NCaseUI.getDouble(configPrefix + ".ratio", ratio);
        transferType = NCaseUI.getInteger(configPrefix + ".transfertype", transferType);
        chunk = NCaseUI.getBoolean(configPrefix + ".chunk", chunk);
        chunksize = NCaseUI.getInteger(configPrefix + ".chunksize", chunksize);
    }
    
    /**
     * Every field keeps its declared default until init or the setters run.
     */
    public EmailDataDestination()
    {
        
    }
    
    public String getAeAlias()
    {
        return ae;
    }
    
    public void setAeAlias(String newAE)
    {
    	ae = newAE;
    }
    
    public boolean isEsmtp()
    {
        return esmtp;
    }
    
    public void setEsmtp(boolean newEsmtp)
    {
        esmtp = newEsmtp;
    }
    
    public String getAuthType()
    {
        return mAuthType;
    }

    public void setAuthType(String newAuthType)
    {
        mAuthType = newAuthType;
    }

    public String getFromAddress()
    {
        return mFrom;
    }
    
    public void setFromAddress(String newFrom)
    {
        mFrom = newFrom;
    }

    public String getHost()
    {
        return mHost;
    }
    
    public void setHost(String newHost)
    {
        mHost = newHost;
    }

    public String getPassword()
    {
        return mPassword;
    }
    
    public void setPassword(String newPassword)
    {
        mPassword = newPassword;
    }

    public int getPort()
    {
        return mPort;
    }
    
    public void setPort(int newPort)
    {
        mPort = newPort;
    }

    public int getTimeOut()
    {
        return mTimeOut;
    }
    
    public void setTimeOut(int newTimeOut)
    {
        mTimeOut = newTimeOut;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up here.
     */
    public String[] getToAddresses()
    {
        return mTo;
    }
    
    /**
     * Stores the caller's array directly, without a copy.
     */
    public void setToAddresses(String[] newTo)
    {
        mTo = newTo;
    }

    public String getUser()
    {
        return mUser;
    }
    
    public void setUser(String newUser)
    {
        mUser = newUser;
    }
    
    public double getQuality()
    {
    	return quality;
    }
    
    public void setQuality(double newQuality)
    {
    	quality = newQuality;
    }

    public double getRatio()
    {
    	return ratio;
    }
    
    public void setRatio(double newRatio)
    {
    	ratio = newRatio;
    }

    public int getTransferType()
    {
        return transferType;
        }
    
    public void setTransferType(int newTransferType)
    {
        transferType = newTransferType;
    }
    
    public boolean isChunking()
    {
        return chunk;
    }
    
    public void setChunking(boolean newValue)
    {
        chunk = newValue;
    }

    public int getChunkSize()
    {
    	return chunksize;
    }
    
    public void setChunkSize(int newValue)
    {
    	chunksize = newValue;
    }
    
    public boolean isAutoAging()
    {
        return autoAge;
    }
    
    public void setAutoAging(boolean newValue)
    {
        autoAge = newValue;
    }

    public int getAgeUnits()
    {
    	return ageUnits;
    }
    
    public void setAgeUnits(int newValue)
    {
    	ageUnits = newValue;
    }

    public double getMaxAge()
    {
    	return maxAge;
    }
    
    public void setMaxAge(double newValue)
    {
    	maxAge = newValue;
    }
}
