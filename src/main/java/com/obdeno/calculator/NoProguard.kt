package com.obdeno.calculator

// 标记不参与混淆的类
interface NoProguard
