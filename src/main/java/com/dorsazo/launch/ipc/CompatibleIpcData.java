package com.dorsazo.launch.ipc;

/**
 * 这个类用来标识ipc数据
 */
public abstract class CompatibleIpcData {
}
