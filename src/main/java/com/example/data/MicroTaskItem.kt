package com.example.data

// Micro Tasks
data class MicroTaskItem(
    val id: Int,
    val title: String,
    val category: String = "Social Media",
    val reward: Int = 50,
    val totalWorkers: Int = 100,
    val completedWorkers: Int = 0,
    val requiredScreenshots: Int = 1,
    val textProofPrompt: String = "আপনার ইউজারনেম অথবা প্রমাণ লিখুন",
    val description: String = "টাস্কটি মনোযোগ দিয়ে সম্পূর্ণ করুন এবং স্ক্রিনশট প্রুফ জমা দিন।",
    val imageUrl: String = "",
    val taskLink: String = "",
    val isActive: Boolean = true,
    val createdAt: String = "2026-08-23"
)
