/*
 * Runs one telemetry log request on a connected client. It receives the service client and the
 * pending task as plain Objects, casts them, passes the stored TelemetryData to the service
 * interface, and completes the task with a null result.
 */
package app.telemetry;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.TelemetryData;

import com.google.android.gms.tasks.TaskCompletionSource;

import android.os.RemoteException;

public final class TelemetryCallback implements RemoteCall {
    public final TelemetryData api;

    public TelemetryCallback(TelemetryData _api) {
        api = _api;
    }

    @Override
    public final void accept(Object _client, Object _obj) throws RemoteException {
        BaseGmsClient client = (TelemetryServiceClient) _client;
        TaskCompletionSource task = (TaskCompletionSource) _obj;
        int i = TelemetryClient.NO_FLAGS;
        ((TelemetryService) client.getService()).setApi(api);
        // Reached only after the service call returns; a RemoteException from it propagates, and
        // the task is not completed here.
        task.setResult(null);
    }
}
