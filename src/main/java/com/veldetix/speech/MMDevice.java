/*
 * Wraps a multimedia device opened by alias. Native create() returns the device number, which is
 * kept alongside the alias so the getters read Java fields only. setPCM, record, stop, save and
 * close act on the opened device, and destroy() releases it.
 */
package com.veldetix.speech;

public class MMDevice
        extends
            NativeObject {
    private int deviceNumber = 0;
    private String alias;

    protected void finalize() {
        destroy();
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    public String getAlias() {
        return alias;
    }

    private native int create(String alias) throws SpeechException;

    public native void destroy();

    /**
     * The alias is stored first because create() receives it through this.alias.
     */
    public MMDevice(String alias) throws SpeechException {
        this.alias = alias;
        deviceNumber = create(this.alias);
    }

    //IANSRCDDeviceCtrl_::save
    //   stop, setLevel, open, close
    public native void save(String fileName) throws SpeechException;

    //IANSRCDDeviceCtrl_::setPCM
    public native void setPCM(byte stereo, byte bitsPerSample,
            int samplingRate) throws SpeechException;

    //IAnSrCDDeviceCtrl_::Record
    public native void record() throws SpeechException;

    //IANSRCDDeviceCtrl_::close
    public native void close();

    //IANSRCDDeviceCtrl_::stop
    public native void stop() throws SpeechException;

    /**
     * It is static, so no device instance is needed: the command string goes to native code and
     * its reply string is returned.
     */
    public static native String sendString(String command)
            throws SpeechException;
}
