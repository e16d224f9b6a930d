package com.dorsazo.data
