package com.wt.poclite.service
