package org.linphone.core;

/**
* Interface for accessing the config parameters
* */
public interface LpConfig {
    
    /** Set an int value **/
    void setInt(String section, String key, int value);
    /** Set a float value **/
    void setFloat(String section, String key, float value);
    /**
     * Ensure configuration is written to persistent storage
     * **/
    void sync();

}
