package com.welvaren.push;

//混淆时保持完整的类
public interface NoProguard {
}
