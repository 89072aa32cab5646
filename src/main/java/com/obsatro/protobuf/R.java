package com.obsatro.protobuf;

public final class R {

}
