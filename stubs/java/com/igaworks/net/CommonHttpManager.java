/*
 * Stand-in for the common library's base class of HTTP managers; nothing of it is used.
 */
package com.igaworks.net;

public class CommonHttpManager {
}
