package unnamed;

import com.google.gson.Gson;

/**
 * Parses a server answer into its DTO.
 */
public interface ResponseParser<T> {

    /**
     * @param json the answer's text
     * @return the parsed answer
     * @throws JsonParseException when the text is not a document of that type
     */
    T parse(String json) throws JsonParseException;

    /**
     * Reads a document of the given type with Gson.
     */
    static <T> T fromJson(String json, Class<T> type) throws JsonParseException {
        T result;
        try {
            result = new Gson().fromJson(json, type);
        } catch (com.google.gson.JsonParseException e) {
            throw new JsonParseException(e);
        }
        if (result == null) {
            throw new JsonParseException("empty document");
        }
        return result;
    }
}
