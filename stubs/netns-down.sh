#!/usr/bin/env bash
# Removes what netns-up.sh made. Safe to run again.
NS=${NQ_NETNS:-nqfiscal}
ip link del nqveth0 2>/dev/null || true
ip netns del "$NS" 2>/dev/null || true
