package app.telemetry;

import apicall.RemoteTaskCall;

import client.BaseServiceClient;
import client.TelemetryRecord;

import tasks.ResultSource;

public final class TelemetryCallback implements RemoteTaskCall {
    public final TelemetryRecord api;

    public TelemetryCallback(TelemetryRecord _api) {
        api = _api;
    }

    /**
     * Runs once the service is connected: hands the record to the bound service, then completes
     * the task with a null result.
     */
    @Override
    public final void accept(Object _client, Object _obj) {
        BaseServiceClient client = (TelemetryServiceClient) _client;
        ResultSource task = (ResultSource) _obj;
        int i = TelemetryClient.NO_FLAGS;
        ((TelemetryService) client.getService()).setApi(api);
        task.setResult(null);
    }
}
