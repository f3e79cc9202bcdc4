/*
 * Declares no methods; FLIPDao implements it but gains no behaviour from it.
 */
package com.selsario.vcp.dao;

public interface ISelsarioPropertySupplier {
}
