package app.ble;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scan and discovery request: the service UUIDs a scan filters on (empty for every device), or
 * the service whose characteristics are to be discovered.
 */
public class ScanParams extends BaseParams {

    public enum ScanType {
        ICBlePScanTypeScanDevice
    }

    public ScanType scanType;
    public List<String> uuids = new ArrayList<>();
    public Map<String, List<String>> serviceMap = new HashMap<>();

    public List<String> getUuids() {
        return uuids;
    }

    /**
     * The list is kept, not copied, so later changes by the caller show here.
     */
    public void setUuids(List<String> uuids) {
        this.uuids = uuids;
    }

    public void setDiscoverParams(String serviceUuid, List<String> characteristicUuids) {
        // A second call for the same service replaces its list of characteristics.
        serviceMap.put(serviceUuid, characteristicUuids);
    }

    public Map<String, List<String>> getServiceMap() {
        return serviceMap;
    }
}
