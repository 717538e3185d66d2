/*
 * Lets cached objects opt in to injection followed by a setup call.
 */
package com.evlaria.vector.free01.persistence;

public interface PostConstruct {

  boolean shouldPostConstruct();

  void postConstruct();

}
