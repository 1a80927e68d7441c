/*
 * Binds to the client telemetry service. The GmsClient base uses the start action and descriptor
 * given here to connect, then wraps the returned binder in a TelemetryService proxy that
 * TelemetryCallback calls. Dynamic lookup is enabled, a minimum service version is set, the
 * supported features are reported, and the logging options supply the extra arguments sent with
 * the service request.
 */
package app.telemetry;

import com.google.android.gms.common.Feature;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import com.google.android.gms.internal.base.zaf;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class TelemetryServiceClient extends GmsClient {
    /**
     * Kept from construction and read only when the extra request arguments are built.
     */
    private final TelemetryLoggingOptions options;

    public TelemetryServiceClient(Context context, Looper looper, ClientSettings config, TelemetryLoggingOptions clientTelemetry, ConnectionCallbacks connectedListener, OnConnectionFailedListener failedListener) {
        super(context, looper, 270, config, connectedListener, failedListener);
        options = clientTelemetry;
    }

    @Override // client.ServiceClient
    protected final String getServiceDescriptor() {
        // The same descriptor string is used in createServiceInterface to look for a local
        // interface.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override // client.ServiceClient
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override // client.ServiceClient
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override // client.ServiceClient, api.ClientApi.Client
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override // client.ServiceClient
    protected final IInterface createServiceInterface(IBinder iBinder) {
        if (iBinder == null) {
            // A null binder gives no interface.
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // A local interface is reused when it is already a TelemetryService; otherwise a new proxy
        // wraps the binder.
        return queryLocalInterface instanceof TelemetryService ? (TelemetryService) queryLocalInterface : new TelemetryService(iBinder);
    }

    @Override // client.ServiceClient
    public final Feature[] getApiFeatures() {
        return zaf.zab;
    }

    @Override // client.ServiceClient
    protected final Bundle getGetServiceRequestExtraArgs() {
        // The extra request arguments come from the options given at construction.
        return options.zaa();
    }
}
