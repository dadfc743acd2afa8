/*
 * Supplies Comicked as the target class; the enabling and starting logic is in
 * AbstractActivityEnabler.
 */
package com.valsavia.comicked;

/**
 * The launcher activity: enables the Comicked activity, which the manifest ships disabled, and
 * starts it.
 */
public class ComickedEnabler extends AbstractActivityEnabler {

  @Override
  protected Class<? extends Comicked> getTargetActivityClass() {
    return Comicked.class;
  }

}
