package httpcore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The values of a request: query parameters and text fields of the body by name, and the parts
 * of a multipart body.
 */
public class RequestParams {
    final Map<String, String> values = new HashMap<String, String>();
    final List<UploadPart> parts = new ArrayList<UploadPart>();

    public Object get(String name) {
        return values.get(name);
    }

    public List<UploadPart> getParts() {
        return parts;
    }
}
