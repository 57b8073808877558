package unnamed;

/**
 * The type parameters tie the created call to the request and response types of the descriptor.
 */
@tz0
public interface ClientCallFactory {
  <ReqT, RespT> ClientCall<ReqT, RespT> newCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel context);
}
