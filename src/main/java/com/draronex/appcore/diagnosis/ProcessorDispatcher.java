/*
 * Routes each incoming frame to a step processor chosen by the view type in its header, and
 * forwards user input to the active step. When a frame's type maps to a different processor than
 * the current one, the old processor is stopped and the new one is started before the frame is
 * handed over. An input the current processor cannot take is held as pendingRequest. It is
 * replayed before a later frame is dispatched to a processor whose step type matches the input's
 * mode. Package events are passed on to every mapped processor, and real and dummy frames follow
 * the same path.
 */
package com.draronex.appcore.diagnosis;

import android.util.Log;

import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;

import java.util.HashMap;

public final class ProcessorDispatcher extends BaseProcessor {
    /**
     * Keyed by header view type, with one processor per type, all sharing the same session.
     */
    public HashMap<Integer, BaseProcessor> processors = new HashMap<>();
    /**
     * The processor of the last dispatched frame, or null before the first frame and after
     * onStart.
     */
    public BaseProcessor currentProcessor;
    /**
     * At most one held input; an unmatched input replaces any input already held.
     */
    public UserInput pendingRequest;

    public ProcessorDispatcher(DiagnosisSession diagnosisSession) {
        // This is the dispatcher's own code, not one of the view type keys below.
        super(diagnosisSession, -1987);
        // Any view type not put here, such as 38, takes the unknown-type path in onRequest.
        this.processors.put(Integer.valueOf(0), new PtStartProcessor(diagnosisSession));
        this.processors.put(Integer.valueOf(14), new EndStep(diagnosisSession));
        this.processors.put(Integer.valueOf(10), new NativeCdsProcessor(diagnosisSession));
        this.processors.put(Integer.valueOf(2), new GridHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(1), new MenuProcessor(diagnosisSession));
        this.processors.put(Integer.valueOf(3), new ClearStep(diagnosisSession));
        this.processors.put(Integer.valueOf(4), new MsgProcessor(diagnosisSession));
        this.processors.put(Integer.valueOf(5), new InputRequestHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(6), new InputProcessor(diagnosisSession));
        this.processors.put(Integer.valueOf(7), new FileSelectHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(8), new VersionInfoHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(9), new DtcReadStep(diagnosisSession));
        this.processors.put(Integer.valueOf(11), new ActDiagnosisHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(12), new SpecMessageHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(13), new ListSelectHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(15), new PlayMessageHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(17), new ZooDispatchHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(18), new HexHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(19), new ProgInfoProcessor(diagnosisSession));
        this.processors.put(Integer.valueOf(20), new ReportDiagnosisHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(22), new HiddenFuncTask(diagnosisSession));
        this.processors.put(Integer.valueOf(23), new PdfProcessor(diagnosisSession));
        this.processors.put(Integer.valueOf(24), new PowerGraphHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(25), new PtCtrlProcessor(diagnosisSession));
        this.processors.put(Integer.valueOf(26), new PictureProcessor(diagnosisSession));
        this.processors.put(Integer.valueOf(27), new DeviceInfoHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(21), new ImmoProcessor(diagnosisSession));
        this.processors.put(Integer.valueOf(30), new AdasProcessor(diagnosisSession));
        this.processors.put(Integer.valueOf(31), new InputMessageHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(34), new SmartMessageHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(32), new DataGridStep(diagnosisSession));
        this.processors.put(Integer.valueOf(33), new InputMessageProcessor(diagnosisSession));
        this.processors.put(Integer.valueOf(42), new FormHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(43), new TpmsNewReadTask(diagnosisSession));
        this.processors.put(Integer.valueOf(44), new PtMenuTSLProcessor(diagnosisSession));
        this.processors.put(Integer.valueOf(47), new PlannedInspectionHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(48), new PlannedDetectionHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(67), new UnlockHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(71), new TextMessageHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(16), new EmptyProcessor(diagnosisSession));
        this.processors.put(Integer.valueOf(28), new VoltageStateHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(29), new SerialPortTask(diagnosisSession));
        this.processors.put(Integer.valueOf(35), new TListHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(36), new VoltageTemperatureHandler(diagnosisSession));
        this.processors.put(Integer.valueOf(37), new TopologyProcessor(diagnosisSession));
    }

    @Override
    public final void onRequest(DAVMServiceClient dAVMServiceClient, Packet request, DAVMNotification dAVMNotification) {
        int stepType = request.getHeader().getFixedHeader().getViewType();
        BaseProcessor baseProcessor = this.processors.get(Integer.valueOf(stepType));
        if (baseProcessor == null) {
            Log.d("V1DiagProcessor", "no processor found for " + stepType);
            // For an unknown type, the current processor and any held input stay as they are, and
            // only the unlock is sent.
            this.context.unlockWithKey(65532);
            return;
        }
        BaseProcessor current = this.currentProcessor;
        int lastCode = -1;
        if (baseProcessor != current) {
            if (current != null) {
                int currentCode = current.code;
                // The outgoing processor is stopped with the incoming view type, and the new one
                // is started with the outgoing processor's code. The very first processor is
                // started with -1.
                current.stop(stepType);
                // The log reads currentProcessor for the old name, so the field is cleared only
                // after this line.
                Log.d("V1DiagProcessor", "current\uff1a " + baseProcessor.getClass().getSimpleName() + ",last:" + this.currentProcessor.getClass().getSimpleName());
                lastCode = currentCode;
                this.currentProcessor = null;
            } else {
                Log.d("V1DiagProcessor", "first processor is " + baseProcessor.getClass().getSimpleName());
            }
            this.currentProcessor = baseProcessor;
            baseProcessor.start(lastCode);
        }
        // A held input is offered before this frame is dispatched. For example, input with mode 4
        // held while a menu was active is replayed when a frame of view type 4 arrives.
        UserInput userInput = this.pendingRequest;
        if (userInput != null) {
            int mode = userInput.mode;
            // A pending input applies when it targets no step type or this step type
            if ((mode <= -1 || mode == stepType) && baseProcessor.process(userInput)) {
                this.pendingRequest = null;
            }
        }
        // The frame is dispatched whether or not a held input was taken.
        baseProcessor.dispatchRequest(dAVMServiceClient, request, dAVMNotification);
    }

    @Override
    public final void onDummyRequest(DavmServiceClient davmServiceClient, Packet request, DummyDAVMNotification dummyDAVMNotification) {
        // Mirrors onRequest for dummy frames, ending in dispatchDummyRequest instead; changes to
        // one method belong in both.
        int stepType = request.getHeader().getFixedHeader().getViewType();
        BaseProcessor baseProcessor = this.processors.get(Integer.valueOf(stepType));
        if (baseProcessor == null) {
            Log.d("V1DiagProcessor", "no processor found for " + stepType);
            this.context.unlockWithKey(65532);
            return;
        }
        BaseProcessor current = this.currentProcessor;
        int lastCode = -1;
        if (baseProcessor != current) {
            if (current != null) {
                int currentCode = current.code;
                current.stop(stepType);
                Log.d("V1DiagProcessor", "current\uff1a " + baseProcessor.getClass().getSimpleName() + ",last:" + this.currentProcessor.getClass().getSimpleName());
                lastCode = currentCode;
                this.currentProcessor = null;
            } else {
                Log.d("V1DiagProcessor", "first processor is " + baseProcessor.getClass().getSimpleName());
            }
            this.currentProcessor = baseProcessor;
            baseProcessor.start(lastCode);
        }
        UserInput userInput = this.pendingRequest;
        if (userInput != null) {
            int mode = userInput.mode;
            if ((mode <= -1 || mode == stepType) && baseProcessor.process(userInput)) {
                this.pendingRequest = null;
            }
        }
        baseProcessor.dispatchDummyRequest(davmServiceClient, request, dummyDAVMNotification);
    }

    @Override
    public final void onStart(int code) {
        // Drops any held input, and the step that the last run ended at, so neither carries into
        // the new run: its first step is started even when it is of the same type (the end step).
        this.pendingRequest = null;
        this.currentProcessor = null;
    }

    @Override
    public final void onStop(int code) {
        // The current processor is stopped with the caller's code but stays set, so a frame of the
        // same type after this stop does not start it again; onStart is what clears it.
        BaseProcessor baseProcessor = this.currentProcessor;
        if (baseProcessor != null) {
            baseProcessor.stop(code);
        }
        this.pendingRequest = null;
    }

    @Override
    public final void onPackageStopped(DiagnosticPackageInfo diagnosticPackageInfo) {
        // Each mapped processor is told, not only the current one.
        for (BaseProcessor processor : this.processors.values()) {
            if (processor == null) continue;
            processor.onPackageStopped(diagnosticPackageInfo);
        }
    }

    @Override
    public final void setPackageInfo(DiagnosticPackageInfo diagnosticPackageInfo) {
        // Every mapped processor gets the package info, so each step has it before its first
        // frame.
        for (BaseProcessor processor : this.processors.values()) {
            if (processor == null) continue;
            processor.setPackageInfo(diagnosticPackageInfo);
        }
    }

    @Override
    public final boolean handleInput(UserInput userInput) {
        BaseProcessor baseProcessor = this.currentProcessor;
        boolean accepted = false;
        if (baseProcessor == null) {
            Log.d("V1DiagProcessor", "current processor is null.");
            // This is the only false return; once there is a current processor, input is either
            // taken or held.
            return false;
        }
        int mode = userInput.mode;
        // A mode of -1 or below matches any step. Mode 102 is taken only by a NativeCdsProcessor that
        // is not of V0 type. Mode 101 is taken by ReportDiagnosisHandler. Any other mode must
        // equal the current code, except that a V0-type processor takes every mode.
        if (mode > -1) {
            if (mode == 102 && baseProcessor instanceof NativeCdsProcessor) {
                // A V0-type NativeCdsProcessor refuses mode 102, even though V0 type otherwise
                // accepts every mode.
                accepted = !baseProcessor.isV0Type();
            } else if (mode == 101 && baseProcessor instanceof ReportDiagnosisHandler || mode == baseProcessor.code || baseProcessor.isV0Type()) {
                accepted = true;
            }
        } else {
            accepted = true;
        }
        // Inputs the current processor cannot take are kept until a matching step arrives
        if (!accepted || !this.currentProcessor.process(userInput)) {
            // For example, input with mode 4 while the current code is 1 and not V0 type is held
            // here, and is replayed when a type 4 frame arrives.
            this.pendingRequest = userInput;
        }
        // True even when the input was only held, so the caller does not treat it as refused.
        return true;
    }
}
