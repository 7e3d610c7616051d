/*
 * Three blocking outcomes: not blocked, blocked by blacklist, or blocked by network filter.
 */
package it.rentaria.mtalk.bean;

public
enum BlockType
{
  NONE,
  BLACKLIST,
  NETWORK_FILTER
  ;
}
