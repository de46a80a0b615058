/*
 * Callback through which a session passes diagnostic messages and typed raw data to its consumer.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.DiagnosticMessage;

/**
 * 诊断消息监听器
 */
public interface DiagnosticListener {
    void onDiagnosticMessage(DiagnosticMessage message);

    void onDiagnosticData(int messageType, int messageCode, byte[] data);
}
