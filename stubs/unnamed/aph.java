package unnamed;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphResponse, under the name the project's code uses: the
 * object a Graph request answered (null when the request failed).
 */
public class aph {
    private final JSONObject mObject;

    public aph(JSONObject object) {
        mObject = object;
    }
}
