package unnamed;

import com.elderex.sdk.dto.BeaconsResponse;

/**
 * Parses the beacon regions answer with Gson.
 */
public class JsonResponseParser implements ResponseParser<BeaconsResponse> {

    @Override
    public BeaconsResponse parse(String json) throws JsonParseException {
        return ResponseParser.fromJson(json, BeaconsResponse.class);
    }
}
