package com.pelvara.peru.usuario.Remote;

/**
 * The app's Firebase Cloud Messaging client.
 */
public interface IFCMService {
}
