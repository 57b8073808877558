/*
 * Creates a gRPC ClientCall for a method and call options on a given Channel; implementations must
 * be thread-safe.
 */
package unnamed;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.MethodDescriptor;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface ClientCallFactory {
  <ReqT, RespT> ClientCall<ReqT, RespT> newCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel context);
}
