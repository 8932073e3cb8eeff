package com.wt.poclite.ui
