package com.ralmezo.platform;

/**
 * Events of the native diagnosis library, relayed by MyExport to the callbacks registered on the
 * current DiagnosticLoader.
 */
public interface DiagnosisNativeCallback {
    void onVCIFirmwareUpgradeProgressChanged(int progress);

    void onZooFirmwareUpgradeProgressChanged(int progress);

    void onNativeMessagePrepared();

    void onCloseDynamicLibraryCompleted();
}
