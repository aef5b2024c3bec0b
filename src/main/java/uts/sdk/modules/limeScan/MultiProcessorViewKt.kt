package uts.sdk.modules.limeScan
