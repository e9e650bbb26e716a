// The body-measurement SDK's stand-in servers, started as the SDK finds them: the resource host
// (ResourceHost) on the port of BuildConfig.RESOURCE_BASE_URL, serving the files of a folder, and
// the API host (ApiHost) on a free port, which the endpoint list it serves (BuildConfig.END_POINTS_URI)
// names. The placeholders of the SDK's models and sounds are served by resources.putSdkResources().
// The tests' SdkHosts and the example launcher.GalsaNixExample start them here.
package servers;

import com.galsanix.sdk.BuildConfig;

import java.io.File;
import java.io.IOException;
import java.net.URI;

public final class SdkServers implements AutoCloseable {
    public final ResourceHost resources;
    public final ApiHost api;

    public SdkServers(File served) throws IOException {
        resources = new ResourceHost(URI.create(BuildConfig.RESOURCE_BASE_URL).getPort(), served);
        api = new ApiHost();
        resources.putEndpoints(BuildConfig.END_POINTS_URI, api.host());
    }

    @Override
    public void close() {
        resources.close();
        api.close();
    }
}
