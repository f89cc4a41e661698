/*
 * Tags an address as public, private or unknown; HolePunchListener compares reply scopes against
 * it.
 */
package com.priralio.rms;

enum AddressScope
{
    UNKNOWN,
    PUBLIC,
    PRIVATE
}
