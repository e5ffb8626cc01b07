package cz.evtelor.mule.itm.api.http;

/**
 * HTTP body compressions the module handles; the names are the Content-Encoding tokens.
 */
public enum Compression {
	gzip,
	deflate
}
