package cz.evtelor.mule.ipm.internal.socket.tcp.parameter;

import cz.evtelor.mule.ipm.internal.socket.parameter.AbstractSocketRequestParameter;

/**
 * Socket request parameter for TCP.
 */
public class TcpSocketRequestParameter extends AbstractSocketRequestParameter {

}
