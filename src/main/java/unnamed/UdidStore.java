package unnamed;

/**
 * The device's id for the SDK; the same as UdidProvider.
 */
public class UdidStore extends UdidProvider {
}
