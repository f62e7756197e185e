package net.jalvovia.routing;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;

@Deprecated
public final class NoHostConstants {

	public static final HttpHost NO_HOST = new HttpHost("127.0.0.255", 0, "no-host");

	/**
	 * Built from NO_HOST, so both constants refer to the same host object.
	 */
	public static final HttpRoute NO_HOST_ROUTE =
			new HttpRoute(NO_HOST);
}
