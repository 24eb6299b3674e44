package com.galsario.remote.fulong.xml;

/**
 * Peer operating system, written as its ordinal (see Transforms), numbered like
 * ServerBean.SERVER_TYPE_*.
 */
public enum PeerOS {
    IPad, IPhone, Android, MAC, Linux, WIN, IPodTouch
}
